/*
 * Drives the AndroidAppUpdater plugin through the bridge against a local update server that serves
 * a temporary folder, then checks the last reply's status or error message. Each test writes an
 * update page, and sometimes an APK with its .sha256 file, into that folder and sets whether the
 * app may request package installs. It then calls checkAndInstall and inspects the replies, the
 * cache folder and the next started activity. setUp gives the installed app the release
 * certificate, so "release" APKs match its signer and "other" ones do not.
 */
package com.lanneto.app;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.lanneto.app.stubs.UpdateServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAppUpdaterPluginTest {
    /**
     * The server's document root: tests change what the app downloads by writing files here.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private UpdateServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server gets the folder root plus a PKCS#12 keystore file and its password, and is
        // closed in tearDown.
        server = new UpdateServer(served.getRoot().toPath(), Start.TEST_DATA + "updates.example.p12", "changeit".toCharArray());
        Start.setInstalledSigner(Paths.get(Start.TEST_DATA + "release.cer"));
        activity = Start.launch(Start.launcherIntent()).get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Writes index.html with one anchor carrying href, package, version code and version name in
     * the attribute form UpdatePageParser reads, replacing any earlier page.
     */
    private void page(String href, long versionCode, String versionName) throws Exception {
        Files.writeString(served.getRoot().toPath().resolve("index.html"), "<html><body><a href=\"" + href
            + "\" data-package=\"com.lanneto.app\" data-version-code=\"" + versionCode
            + "\" data-version-name=\"" + versionName + "\">下载 " + versionName + "</a></body></html>");
    }

    /** Serves the test APK signed by signer as app.apk with its checksum, and a page for it. */
    private Path publish(String signer, long versionCode, String versionName) throws Exception {
        // The copied APK is always the version-42 build signed by the given signer; versionCode
        // only reaches the page, so publishing 43 makes the page and the APK disagree.
        Path apk = Files.copy(Paths.get(Start.TEST_DATA + "app-42-" + signer + ".apk"),
            served.getRoot().toPath().resolve("app.apk"), REPLACE_EXISTING);
        // Lowercase hex, written as "hash, two spaces, file name".
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
        Files.writeString(apk.resolveSibling("app.apk.sha256"), sha256 + "  app.apk\n");
        page("app.apk", versionCode, versionName);
        return apk;
    }

    /**
     * Null options reach the bridge as an empty object.
     */
    private List<JSONObject> checkAndInstall() throws Exception {
        return Start.call(activity, "AndroidAppUpdater", "checkAndInstall", null);
    }

    /**
     * Earlier replies can be events such as downloadProgress, so only the last one is
     * checkAndInstall's result.
     */
    private static JSONObject result(List<JSONObject> replies) throws Exception {
        JSONObject last = replies.get(replies.size() - 1);
        assertEquals("checkAndInstall", last.getString("methodName"));
        return last;
    }

    private static String rejection(List<JSONObject> replies) throws Exception {
        JSONObject reply = result(replies);
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Path apk = publish("release", 42, "1.4.2");
        // With this listener, progress events come back as replies before the final one.
        Start.call(activity, "AndroidAppUpdater", "addListener", new JSONObject().put("eventName", "downloadProgress"));

        List<JSONObject> replies = checkAndInstall();
        // The second-to-last reply is the final progress event; downloaded and total both equal
        // the APK size, so the whole file arrived.
        JSONObject progress = replies.get(replies.size() - 2).getJSONObject("data");
        assertEquals(Files.size(apk), progress.getLong("downloadedBytes"));
        assertEquals(Files.size(apk), progress.getLong("totalBytes"));
        JSONObject opened = result(replies).getJSONObject("data");
        assertEquals("installer-opened", opened.getString("status"));
        assertEquals("1.4.2", opened.getString("versionName"));
        assertTrue(new File(activity.getCacheDir(), "app-updates/syncnotes-update-42.apk").isFile());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets a content URI from the app's FileProvider with a read grant, not a
        // file path.
        assertTrue(install.getDataString().startsWith("content://com.lanneto.app.fileprovider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With app.apk gone from the server, a second call still opens the installer, so it does
        // not need the served APK again.
        Files.delete(apk);
        assertEquals("installer-opened", result(checkAndInstall()).getJSONObject("data").getString("status"));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pageVersionNotAboveTheInstalledOneIsLatest() throws Exception {
        // No APK is served here; a page version of 1 still gives "latest".
        page("app.apk", 1, "1.0");
        JSONObject latest = result(checkAndInstall()).getJSONObject("data");
        assertEquals("latest", latest.getString("status"));
        assertEquals("1.0", latest.getString("versionName"));
    }

    @Test
    public void missingInstallPermissionOpensItsSettingsWithoutDownloading() throws Exception {
        // Without install permission the app opens this package's unknown-sources settings and
        // creates no app-updates folder.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        publish("release", 42, "1.4.2");
        assertEquals("permission-required", result(checkAndInstall()).getJSONObject("data").getString("status"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.lanneto.app", settings.getDataString());
        assertFalse(new File(activity.getCacheDir(), "app-updates").exists());
    }

    @Test
    public void rejectsWhatDoesNotVerify() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Path apk = publish("release", 42, "1.4.2");
        // A checksum of 64 zeros cannot match; afterwards app-updates exists but holds no file.
        Files.writeString(apk.resolveSibling("app.apk.sha256"), "0".repeat(64));
        assertEquals("更新包 SHA-256 校验失败，已停止安装。", rejection(checkAndInstall()));
        assertEquals(0, new File(activity.getCacheDir(), "app-updates").list().length);

        // Same version, but signed by a certificate other than the installed one.
        publish("other", 42, "1.4.2");
        assertEquals("更新包签名与当前 App 不一致，已停止安装。", rejection(checkAndInstall()));

        // The page claims 43 while the APK is the 42 build.
        publish("release", 43, "1.4.3");
        assertEquals("更新页版本与 APK 不一致，已停止安装。", rejection(checkAndInstall()));

        // An absolute link to another host is refused.
        page("https://downloads.example.net/app.apk", 42, "1.4.2");
        assertEquals("更新链接不是受信任的 HTTPS 地址，已停止更新。", rejection(checkAndInstall()));

        // With no index page the check fails as server unavailable.
        Files.delete(served.getRoot().toPath().resolve("index.html"));
        assertEquals("更新服务器暂不可用，请稍后重试。", rejection(checkAndInstall()));
        // No rejected run started any activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
