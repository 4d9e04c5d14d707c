/*
 * Decides whether an already downloaded update package may be reused by checking the update page's
 * details and expected SHA-256 against metadata of both the installed app and the candidate file;
 * any null or mismatch gives false.
 */
package com.lanneto.app;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

final class UpdateArtifactValidator {
    private UpdateArtifactValidator() {}

    static boolean isReusableUpdate(
        UpdatePageParser.UpdateInfo expected,
        String expectedSha256,
        PackageMetadata installed,
        PackageMetadata candidate
    ) {
        if (
            expected == null
            || expectedSha256 == null
            || installed == null
            || candidate == null
            || candidate.sha256 == null
        ) return false;

        // Hashes match ignoring case and package names agree three ways. Version name and code
        // must match the page, and the code must be strictly newer (installed 41 with candidate 42
        // passes, 41 fails). The installed signer set must be non-empty and equal to the
        // candidate's.
        return expectedSha256.equalsIgnoreCase(candidate.sha256)
            && expected.packageName.equals(candidate.packageName)
            && expected.packageName.equals(installed.packageName)
            && expected.versionName.equals(candidate.versionName)
            && expected.versionCode == candidate.versionCode
            && candidate.versionCode > installed.versionCode
            && !installed.signerDigests.isEmpty()
            && installed.signerDigests.equals(candidate.signerDigests);
    }

    static final class PackageMetadata {
        final String packageName;
        final String versionName;
        final long versionCode;
        final Set<String> signerDigests;
        final String sha256;

        PackageMetadata(
            String packageName,
            String versionName,
            long versionCode,
            Set<String> signerDigests,
            String sha256
        ) {
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
            // Signer digests are copied into a sorted, unmodifiable set, so equality ignores order
            // and later changes to the caller's set; a null set throws.
            this.signerDigests = Collections.unmodifiableSet(new TreeSet<>(signerDigests));
            this.sha256 = sha256;
        }
    }
}
