/*
 * Unit tests of UpdatePageParser.parse on literal pages, without Robolectric or the bridge.
 */
package com.lanneto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePageParserTest {

    @Test
    public void parsesTheFirstApkLinkWithAVersionCode() {
        // The first anchor has no data-version-code and is skipped. The second has an uppercase
        // tag, mixed-case names, single quotes and a padded version name. The third also has a
        // code but comes later, so it is ignored.
        String page = "<html><body><a href=\"/\">Home</a>\n"
            + "<p><A class='button' DATA-VERSION-NAME=' 1.4.2 ' Data-Version-Code='42'\n"
            + "   data-package='com.lanneto.app' HREF='app-1.4.2.apk'>下载 1.4.2</A></p>\n"
            + "<a href=\"old.apk\" data-package=\"com.lanneto.app\" data-version-code=\"41\" data-version-name=\"1.4.1\">old</a>";
        UpdatePageParser.UpdateInfo info = UpdatePageParser.parse(page);
        assertEquals("com.lanneto.app", info.packageName);
        assertEquals("app-1.4.2.apk", info.apkHref);
        assertEquals(42L, info.versionCode);
        assertEquals("1.4.2", info.versionName);
    }

    @Test
    public void rejectsPagesWithoutAUsableLink() {
        // Each pair is a page and a text the error message must contain. They cover no version
        // code, no package, a blank href that is empty once trimmed, and a code that is not
        // decimal.
        String[][] cases = {
            {"<a href=\"app.apk\" data-package=\"com.lanneto.app\">download</a>", "data-version-code"},
            {"<a href=\"app.apk\" data-version-code=\"42\" data-version-name=\"1.4.2\">x</a>", "data-package"},
            {"<a href=\" \" data-package=\"p\" data-version-code=\"42\" data-version-name=\"1.4.2\">x</a>", "href"},
            {"<a href=\"a.apk\" data-package=\"p\" data-version-code=\"4x2\" data-version-name=\"1\">x</a>", "4x2"},
        };
        for (String[] each : cases) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> UpdatePageParser.parse(each[0]));
            assertTrue(error.getMessage(), error.getMessage().contains(each[1]));
        }
    }
}
