/*
 * Reads the update page's APK link: the first <a> element that carries data-version-code gives the
 * package name (data-package), the APK href, the version code (data-version-code, a decimal long)
 * and the version name (data-version-name). Attribute names match ignoring case, values may be in
 * double or single quotes and are trimmed. A missing link or value, or a version code that is not
 * a decimal number, throws an IllegalArgumentException that names what is wrong.
 */
package com.lanneto.app;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdatePageParser {
    private static final Pattern ANCHOR = Pattern.compile("<a\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern DECIMAL = Pattern.compile("\\d{1,18}");

    private UpdatePageParser() {}

    static UpdateInfo parse(String html) {
        Matcher anchor = ANCHOR.matcher(html);
        while (anchor.find()) {
            Map<String, String> attributes = new HashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(anchor.group(1));
            while (attribute.find()) {
                String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
                attributes.putIfAbsent(attribute.group(1).toLowerCase(Locale.ROOT), value.trim());
            }
            if (attributes.containsKey("data-version-code")) {
                String versionCode = required(attributes, "data-version-code");
                if (!DECIMAL.matcher(versionCode).matches()) {
                    throw new IllegalArgumentException("data-version-code is not a decimal number: " + versionCode);
                }
                return new UpdateInfo(
                    required(attributes, "data-package"),
                    required(attributes, "href"),
                    Long.parseLong(versionCode),
                    required(attributes, "data-version-name")
                );
            }
        }
        throw new IllegalArgumentException("The update page has no APK link with data-version-code.");
    }

    private static String required(Map<String, String> attributes, String name) {
        String value = attributes.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("The APK link has no " + name + " value.");
        }
        return value;
    }

    static final class UpdateInfo {
        final String packageName;
        final String apkHref;
        final long versionCode;
        final String versionName;

        UpdateInfo(String packageName, String apkHref, long versionCode, String versionName) {
            this.packageName = packageName;
            this.apkHref = apkHref;
            this.versionCode = versionCode;
            this.versionName = versionName;
        }
    }
}
