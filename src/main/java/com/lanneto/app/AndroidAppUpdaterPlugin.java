/*
 * Checks a fixed update page for a newer build of this app, then downloads, verifies and hands the
 * APK to the Android installer, exposed to the web layer as a Capacitor plugin. checkAndInstall
 * starts a background thread that runs runUpdateCheck, which calls installNewerPackage, which ends
 * in openPackageInstaller; openUnknownSourcesSettings is the alternative ending when install
 * permission is missing. Every network request goes through openConnection, which enforces the
 * host and HTTPS rule, refuses redirects and accepts only HTTP 200. Failures travel as
 * UpdateFailure with a user-facing message, and each PluginCall is resolved with a status object
 * or rejected. Downloads live in the cache directory "app-updates" as a .tmp file that is renamed
 * to .apk only after every check passes.
 */
package com.lanneto.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "AndroidAppUpdater")
public class AndroidAppUpdaterPlugin extends Plugin {
    /**
     * Fetched first, and also the base URL that relative APK hrefs from the page resolve against.
     */
    static final String UPDATE_PAGE_URL = "https://updates.example/downloads/index.html";
    /**
     * requireTrustedHttpsUrl compares every page, checksum and APK host against this value,
     * ignoring case.
     */
    static final String TRUSTED_HOST = "updates.example";
    /**
     * Must match both the package name the page declares and the package name inside the
     * downloaded archive.
     */
    private static final String EXPECTED_PACKAGE = "com.lanneto.app";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 45_000;
    /**
     * A 512 KiB cap on the update page body; the checksum file gets its own 1024-byte cap.
     */
    private static final int MAX_PAGE_BYTES = 512 * 1024;
    /**
     * 100 MiB, or 104,857,600 bytes, checked against both the declared length and the running byte
     * count.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    /**
     * Minimum gap between in-loop progress events; the start and final events ignore it.
     */
    private static final long DOWNLOAD_PROGRESS_MIN_INTERVAL_MS = 200;
    private static final String DOWNLOAD_PROGRESS_EVENT = "downloadProgress";
    /**
     * Word boundaries make it match only a standalone run of exactly 64 hex digits, so a 65-digit
     * run never matches, and "<hash>  app.apk" yields just the hash.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("\\b([0-9a-fA-F]{64})\\b");

    /**
     * Its message is shown to the user as is; any other exception reaching runUpdateCheck is
     * replaced by a generic message.
     */
    private static final class UpdateFailure extends Exception {
        UpdateFailure(String message) {
            super(message);
        }
    }

    @PluginMethod
    public void checkAndInstall(PluginCall call) {
        // Returns at once; network and file work runs on this thread, and the call is settled
        // later from here or from the UI thread.
        new Thread(() -> runUpdateCheck(call), "syncnotes-app-update").start();
    }

    /**
     * Each path settles the call once: it resolves "latest", enters the permission flow, enters
     * the installer flow, or rejects with an UpdateFailure message or the generic fallback.
     */
    private void runUpdateCheck(PluginCall call) {
        try {
            URL pageUrl = new URL(UPDATE_PAGE_URL);
            String html = fetchText(pageUrl, MAX_PAGE_BYTES);
            UpdatePageParser.UpdateInfo update = UpdatePageParser.parse(html);
            if (!EXPECTED_PACKAGE.equals(update.packageName)) {
                throw new UpdateFailure("更新页中的应用包名不匹配，已停止更新。");
            }
            // A relative href such as "app.apk" resolves against the page's directory; an absolute
            // href to another host is refused by the next line.
            URL apkUrl = new URL(pageUrl, update.apkHref);
            requireTrustedHttpsUrl(apkUrl);

            PackageManager packageManager = getContext().getPackageManager();
            // Signing flags are requested so the installed signer digests can later be compared
            // with the archive's.
            PackageInfo installedInfo = getPackageInfo(packageManager, EXPECTED_PACKAGE, signingFlags());
            long installedVersionCode = versionCode(installedInfo);
            // An equal version counts as current: page 42 with installed 42 resolves "latest" with
            // the installed versionName.
            if (update.versionCode <= installedVersionCode) {
                call.resolve(statusResult("latest", installedInfo.versionName));
                return;
            }

            // Below API 26 there is no per-app check. On 26 and later without permission, the user
            // is sent to settings and nothing is downloaded, so a later checkAndInstall starts
            // over.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                openUnknownSourcesSettings(call, update.versionName);
                return;
            }
            installNewerPackage(call, packageManager, installedInfo, update, apkUrl);
        } catch (UpdateFailure error) {
            call.reject(error.getMessage());
        } catch (Exception error) {
            call.reject("检查更新失败，请稍后重试。");
        }
    }

    /**
     * Called only after the page's version code has been found newer than the installed one. It
     * reuses a verified cached APK or downloads a fresh one, then opens the installer.
     */
    private void installNewerPackage(
        PluginCall call,
        PackageManager packageManager,
        PackageInfo installedInfo,
        UpdatePageParser.UpdateInfo update,
        URL apkUrl
    ) throws UpdateFailure {
        // An early event with no total, so listeners see activity while the checksum is still
        // being fetched.
        notifyDownloadProgress(0, -1);
        // Fetched before the cache check, so both a cached file and a fresh download are compared
        // with the currently published value.
        String expectedSha256 = fetchExpectedSha256(apkUrl);
        File updateDirectory = new File(getContext().getCacheDir(), "app-updates");
        if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
            throw new UpdateFailure("无法准备更新文件，请稍后重试。");
        }
        // Names carry the version code: version 42 gives syncnotes-update-42.tmp and
        // syncnotes-update-42.apk.
        File temporaryApk = new File(updateDirectory, "syncnotes-update-" + update.versionCode + ".tmp");
        File updateApk = new File(updateDirectory, "syncnotes-update-" + update.versionCode + ".apk");
        // A .tmp left by an interrupted run is removed first; if it cannot be deleted the update
        // stops.
        if (temporaryApk.exists() && !temporaryApk.delete()) {
            throw new UpdateFailure("无法准备更新文件，请稍后重试。");
        }

        // Reuse a previously downloaded APK if it still passes verification.
        if (isVerifiedCachedUpdate(updateApk, packageManager, installedInfo, update, expectedSha256)) {
            openPackageInstaller(call, updateApk, update.versionName);
            return;
        }

        // Becomes true only once the temp file has turned into the final file, so the finally
        // block deletes only downloads that were never promoted.
        boolean movedToFinalFile = false;
        try {
            // The inner try turns download IOExceptions into a network message, while
            // UpdateFailure passes through unchanged.
            try {
                downloadApk(apkUrl, temporaryApk);
                if (!expectedSha256.equalsIgnoreCase(sha256(temporaryApk))) {
                    throw new UpdateFailure("更新包 SHA-256 校验失败，已停止安装。");
                }

                PackageInfo archiveInfo = getArchivePackageInfo(packageManager, temporaryApk);
                if (archiveInfo == null || !EXPECTED_PACKAGE.equals(archiveInfo.packageName)) {
                    throw new UpdateFailure("下载的文件不是同步笔记安装包，已停止安装。");
                }
                // The page's version code and name must both equal the archive's, so an APK that
                // differs from its page label is rejected even when it is newer.
                if (versionCode(archiveInfo) != update.versionCode || !update.versionName.equals(archiveInfo.versionName)) {
                    throw new UpdateFailure("更新页版本与 APK 不一致，已停止安装。");
                }
                // Checked again against the archive's own version code rather than the page's.
                if (versionCode(archiveInfo) <= versionCode(installedInfo)) {
                    throw new UpdateFailure("更新包版本不是新版本，已停止安装。");
                }
                // Both sides are sorted sets of certificate SHA-256 digests, so signer order does
                // not matter, but any added, missing or changed signer makes them differ.
                if (!signerDigests(installedInfo).equals(signerDigests(archiveInfo))) {
                    throw new UpdateFailure("更新包签名与当前 App 不一致，已停止安装。");
                }

                // An older .apk under the same name, one that failed cache verification, is
                // deleted first because renameTo may not replace an existing target.
                if (updateApk.exists() && !updateApk.delete()) {
                    throw new UpdateFailure("无法保存更新文件，请稍后重试。");
                }
                // The .apk name is created only here, after all checks have passed on the temp
                // file.
                if (!temporaryApk.renameTo(updateApk)) {
                    throw new UpdateFailure("无法保存更新文件，请稍后重试。");
                }
                movedToFinalFile = true;
                // If the installer launch fails later, the verified .apk stays in the cache and
                // can be reused on the next run.
                openPackageInstaller(call, updateApk, update.versionName);
            } catch (IOException error) {
                throw new UpdateFailure("下载更新包失败，请检查网络后重试。");
            }
        } finally {
            // The delete result is ignored; a leftover .tmp is cleared at the start of the next
            // run.
            if (!movedToFinalFile && temporaryApk.exists()) {
                temporaryApk.delete();
            }
        }
    }

    /**
     * Returns false instead of throwing, so any parse, hash or signature failure simply falls back
     * to a fresh download. The decision itself comes from
     * UpdateArtifactValidator.isReusableUpdate.
     */
    private boolean isVerifiedCachedUpdate(
        File cachedApk,
        PackageManager packageManager,
        PackageInfo installedInfo,
        UpdatePageParser.UpdateInfo update,
        String expectedSha256
    ) {
        if (!cachedApk.isFile()) {
            return false;
        }
        try {
            PackageInfo archiveInfo = getArchivePackageInfo(packageManager, cachedApk);
            // The installed package gets a null hash; only the cached file's hash is computed.
            UpdateArtifactValidator.PackageMetadata installed = packageMetadata(installedInfo, null);
            UpdateArtifactValidator.PackageMetadata candidate = packageMetadata(archiveInfo, sha256(cachedApk));
            return UpdateArtifactValidator.isReusableUpdate(update, expectedSha256, installed, candidate);
        } catch (UpdateFailure error) {
            return false;
        }
    }

    /**
     * Throws when the signer digests cannot be read, which isVerifiedCachedUpdate treats as not
     * reusable.
     */
    private UpdateArtifactValidator.PackageMetadata packageMetadata(PackageInfo info, String sha256)
        throws UpdateFailure {
        return new UpdateArtifactValidator.PackageMetadata(
            info.packageName,
            info.versionName,
            versionCode(info),
            signerDigests(info),
            sha256
        );
    }

    /**
     * Opens this app's unknown-sources settings screen and reports the outcome as a status, not a
     * rejection.
     */
    private void openUnknownSourcesSettings(PluginCall call, String versionName) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("无法打开 Android 安装权限设置。");
            return;
        }
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName())
        );
        // The foreground check runs inside the UI runnable, since the activity's state can change
        // between the background thread and the moment the runnable runs.
        activity.runOnUiThread(() -> {
            // If the app is not resumed, for example after being backgrounded during the fetch,
            // nothing is launched and the call resolves as deferred.
            if (!isActivityForeground(activity)) {
                call.resolve(statusResult("permission-deferred", versionName));
                return;
            }
            try {
                activity.startActivity(intent);
                call.resolve(statusResult("permission-required", versionName));
            } catch (RuntimeException error) {
                call.reject("请在系统设置中允许“同步笔记”安装未知应用。");
            }
        });
    }

    /**
     * Shares the APK through a FileProvider content URI whose authority is the package name plus
     * ".fileprovider"; getUriForFile throws IllegalArgumentException for a file outside the
     * configured paths.
     */
    private void openPackageInstaller(PluginCall call, File apk, String versionName) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("无法启动 Android 安装器。");
            return;
        }
        try {
            Uri apkUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                apk
            );
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.runOnUiThread(() -> {
                if (!isActivityForeground(activity)) {
                    call.resolve(statusResult("installer-deferred", versionName));
                    return;
                }
                try {
                    activity.startActivity(intent);
                    call.resolve(statusResult("installer-opened", versionName));
                } catch (RuntimeException launchError) {
                    call.reject("找不到 Android 安装器，更新包已保留在 App 缓存中。");
                }
            });
        } catch (IllegalArgumentException error) {
            call.reject("无法安全打开更新包，请稍后重试。");
        }
    }

    /**
     * Requires RESUMED, so an activity that is only started or paused also counts as not in the
     * foreground.
     */
    private boolean isActivityForeground(AppCompatActivity activity) {
        return activity != null
            && !activity.isFinishing()
            && !activity.isDestroyed()
            && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    private String fetchExpectedSha256(URL apkUrl) throws UpdateFailure {
        try {
            // The checksum URL is the APK URL's full text with ".sha256" appended, so
            // ".../app.apk" becomes ".../app.apk.sha256"; it goes through the same host check in
            // openConnection.
            URL checksumUrl = new URL(apkUrl.toExternalForm() + ".sha256");
            String checksumText = fetchText(checksumUrl, 1024);
            Matcher matcher = SHA256_PATTERN.matcher(checksumText);
            if (!matcher.find()) {
                throw new UpdateFailure("服务器未提供有效的 SHA-256 校验值。");
            }
            // Lowercased to the same form that sha256() produces.
            return matcher.group(1).toLowerCase();
        } catch (UpdateFailure error) {
            throw error;
        } catch (Exception error) {
            throw new UpdateFailure("无法读取更新包校验值，请稍后重试。");
        }
    }

    /**
     * The body is always decoded as UTF-8, whatever charset the server declares; the connection is
     * disconnected even if reading fails.
     */
    private String fetchText(URL url, int maxBytes) throws UpdateFailure {
        HttpURLConnection connection = openConnection(url);
        try {
            byte[] data = readBounded(connection, maxBytes);
            return new String(data, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns an open connection only for HTTP 200, and the caller must disconnect it. Any other
     * status disconnects here and throws.
     */
    private HttpURLConnection openConnection(URL url) throws UpdateFailure {
        requireTrustedHttpsUrl(url);
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx response fails the 200 check instead of leading
            // to another URL.
            connection.setInstanceFollowRedirects(false);
            // Caching is off, so repeated checks see the server's current page and checksum.
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "SyncNotes-Android-Updater");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new UpdateFailure("更新服务器暂不可用，请稍后重试。");
            }
            return connection;
        } catch (UpdateFailure error) {
            throw error;
        } catch (IOException error) {
            throw new UpdateFailure("无法连接更新服务器，请检查网络后重试。");
        }
    }

    // Only HTTPS on the default port of the trusted update host is accepted.
    private void requireTrustedHttpsUrl(URL url) throws UpdateFailure {
        // A port of -1 means none was written, which for https is 443. An explicit 443 passes and
        // any other port, such as 8443, fails. The host must match exactly, so subdomains fail.
        if (
            !"https".equalsIgnoreCase(url.getProtocol())
                || !TRUSTED_HOST.equalsIgnoreCase(url.getHost())
                || (url.getPort() != -1 && url.getPort() != 443)
        ) {
            throw new UpdateFailure("更新链接不是受信任的 HTTPS 地址，已停止更新。");
        }
    }

    /**
     * The Content-Length check rejects a declared oversize early, while an unknown length (-1)
     * passes and the loop catches the real size. The same message is used for the checksum file.
     */
    private byte[] readBounded(HttpURLConnection connection, int maxBytes) throws UpdateFailure {
        try {
            if (connection.getContentLength() > maxBytes) {
                throw new UpdateFailure("更新页大小超出限制。");
            }
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // Checked before writing, so no more than maxBytes are kept: with a cap of
                    // 1024, a 1025-byte body fails on the chunk that crosses the limit.
                    if (total > maxBytes) {
                        throw new UpdateFailure("更新页大小超出限制。");
                    }
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } catch (UpdateFailure error) {
            throw error;
        } catch (IOException error) {
            throw new UpdateFailure("读取更新服务器响应失败。");
        }
    }

    /**
     * Overwrites the destination and leaves hashing to the caller; IOExceptions propagate so
     * installNewerPackage can turn them into a network message.
     */
    private void downloadApk(URL url, File destination) throws IOException, UpdateFailure {
        HttpURLConnection connection = openConnection(url);
        try {
            // This is -1 when the server sends no length; percent is then -1 and progress events
            // leave out totalBytes.
            long declaredLength = connection.getContentLengthLong();
            if (declaredLength > MAX_APK_BYTES) {
                throw new UpdateFailure("更新包大小超出限制。");
            }
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(destination, false)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                // Starting the clock at the current time means the first in-loop event comes no
                // sooner than 200 ms after the start.
                long lastProgressEventAt = System.currentTimeMillis();
                int lastReportedPercent = 0;
                notifyDownloadProgress(0, declaredLength);
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (total > MAX_APK_BYTES) {
                        throw new UpdateFailure("更新包大小超出限制。");
                    }
                    output.write(buffer, 0, count);
                    long now = System.currentTimeMillis();
                    // 5,242,880 bytes of a declared 10,485,760 gives 50. The value is capped at
                    // 100 in case the body runs past its declared length.
                    int currentPercent = declaredLength > 0
                        ? (int) Math.min(100, total * 100 / declaredLength)
                        : -1;
                    // Throttle progress events; with a known length only report percent changes.
                    boolean shouldNotify =
                        now - lastProgressEventAt >= DOWNLOAD_PROGRESS_MIN_INTERVAL_MS &&
                            (declaredLength <= 0 || currentPercent != lastReportedPercent);
                    if (shouldNotify) {
                        notifyDownloadProgress(total, declaredLength);
                        lastProgressEventAt = now;
                        lastReportedPercent = currentPercent;
                    }
                }
                // An empty body is rejected before any hashing or parsing.
                if (total == 0) {
                    throw new UpdateFailure("服务器返回了空更新包。");
                }
                // Forces the written bytes to storage before the file is hashed and renamed.
                output.getFD().sync();
                // A final event is always sent, so listeners see the full count even when the last
                // in-loop events were throttled.
                notifyDownloadProgress(total, declaredLength);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds the payload first; with no activity the event is dropped. Otherwise notifyListeners
     * is posted to the UI thread.
     */
    private void notifyDownloadProgress(long downloadedBytes, long totalBytes) {
        JSObject progress = new JSObject();
        progress.put("downloadedBytes", downloadedBytes);
        if (totalBytes > 0) {
            progress.put("totalBytes", totalBytes);
        }
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> notifyListeners(DOWNLOAD_PROGRESS_EVENT, progress));
    }

    /**
     * Streams the file in 16 KiB chunks so the APK is never held whole in memory, and returns 64
     * lowercase hex characters. Any error, including a missing file, becomes an UpdateFailure.
     */
    private String sha256(File file) throws UpdateFailure {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder result = new StringBuilder();
            for (byte value : digest.digest()) {
                // Masking with 0xff makes a negative byte such as -1 print as "ff" instead of a
                // sign-extended value.
                result.append(String.format("%02x", value & 0xff));
            }
            return result.toString();
        } catch (Exception error) {
            throw new UpdateFailure("无法校验更新包。");
        }
    }

    private PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags)
        throws UpdateFailure {
        try {
            return packageManager.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException error) {
            throw new UpdateFailure("无法读取当前 App 版本信息。");
        }
    }

    /**
     * getPackageArchiveInfo returns null for an unparseable file, and that null is turned into a
     * failure so callers always get a non-null result.
     */
    private PackageInfo getArchivePackageInfo(PackageManager packageManager, File apk) throws UpdateFailure {
        PackageInfo info = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), signingFlags());
        if (info == null) {
            throw new UpdateFailure("APK 无法解析，已停止安装。");
        }
        return info;
    }

    /**
     * On API 28 and later GET_SIGNING_CERTIFICATES fills signingInfo; older releases fill
     * signatures. This matches the two branches in signerDigests.
     */
    @SuppressWarnings("deprecation")
    private int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    }

    /**
     * On API 28 and later this is the long version code, which includes the major part; older
     * releases use the int versionCode.
     */
    private long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode()
            : info.versionCode;
    }

    /**
     * Hashes each signer certificate with SHA-256 into hex, and on API 28 and later uses
     * getApkContentsSigners. Missing signing info or an empty signer list throws instead of
     * returning an empty set.
     */
    @SuppressWarnings("deprecation")
    private Set<String> signerDigests(PackageInfo info) throws UpdateFailure {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) {
                throw new UpdateFailure("无法验证 APK 签名，已停止安装。");
            }
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length == 0) {
            throw new UpdateFailure("无法验证 APK 签名，已停止安装。");
        }

        Set<String> result = new TreeSet<>();
        try {
            // One MessageDigest is reused, because digest() resets it after each certificate.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) {
                byte[] value = digest.digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte item : value) {
                    hex.append(String.format("%02x", item & 0xff));
                }
                result.add(hex.toString());
            }
        } catch (Exception error) {
            throw new UpdateFailure("无法验证 APK 签名，已停止安装。");
        }
        return result;
    }

    private JSObject statusResult(String status, String versionName) {
        JSObject result = new JSObject();
        result.put("status", status);
        // versionName is left out when null, for example for a package that declares none.
        if (versionName != null) {
            result.put("versionName", versionName);
        }
        return result;
    }
}
