/*
 * The app's start on this machine, where Robolectric is its host: launches MainActivity as Android
 * does, with the launcher intent or with the share intent that an input file describes, then plays
 * the web layer's part by handing each call of the input file to the bridge's "androidBridge"
 * interface, as the page's native bridge does. It prints every reply that the native side sends
 * back to the page and every activity that the app starts. Run it with
 *   mvn -q test -Dtest=Start -Dinput=example/start.json
 * The tests use its launch, call and settle helpers.
 */
package com.lanneto.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;
import com.lanneto.app.stubs.UpdateServer;
import com.lanneto.app.stubs.WebViewProviderStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String TEST_DATA = "target/test-data/";

    @Test
    public void run() throws Exception {
        JSONObject input = new JSONObject(Files.readString(Paths.get(System.getProperty("input")), UTF_8));
        JSONObject share = input.optJSONObject("share");
        if (share != null && share.has("referrerLabel")) {
            installApp(share.getString("referrer"), share.getString("referrerLabel"));
        }
        if (input.has("installedSigner")) {
            setInstalledSigner(Paths.get(input.getString("installedSigner")));
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setCanRequestPackageInstalls(input.optBoolean("installPermission"));
        UpdateServer server = input.has("updateServer")
            ? new UpdateServer(Paths.get(input.getString("updateServer")), TEST_DATA + "updates.example.p12", "changeit".toCharArray())
            : null;
        try {
            MainActivity activity = launch(share == null ? launcherIntent() : shareIntent(share)).get();
            print(activity, settle(activity));
            JSONArray calls = input.optJSONArray("calls");
            for (int index = 0; calls != null && index < calls.length(); index += 1) {
                JSONObject call = calls.getJSONObject(index);
                print(activity, call(activity, call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options")));
            }
        } finally {
            if (server != null) server.close();
        }
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** action, type, text, title, subject, html, images (files, sent as streams), referrer. */
    static Intent shareIntent(JSONObject share) {
        Intent intent = new Intent(share.optString("action", Intent.ACTION_SEND));
        intent.setType(share.optString("type", "text/plain"));
        String[][] extras = {
            {"text", Intent.EXTRA_TEXT}, {"title", Intent.EXTRA_TITLE},
            {"subject", Intent.EXTRA_SUBJECT}, {"html", Intent.EXTRA_HTML_TEXT},
        };
        for (String[] extra : extras) {
            if (share.has(extra[0])) intent.putExtra(extra[1], share.optString(extra[0]));
        }
        JSONArray images = share.optJSONArray("images");
        ArrayList<Uri> streams = new ArrayList<>();
        for (int index = 0; images != null && index < images.length(); index += 1) {
            streams.add(Uri.fromFile(new File(images.optString(index)).getAbsoluteFile()));
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        } else if (!streams.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
        }
        if (share.has("referrer")) {
            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + share.optString("referrer")));
        }
        return intent;
    }

    /** Makes another app known to the package manager by its label. */
    static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Gives the installed app the signer certificate that a device would report. */
    static void setInstalledSigner(Path certificate) throws Exception {
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("com.lanneto.app");
        app.signingInfo = new SigningInfo();
        shadowOf(app.signingInfo).setSignatures(new Signature[] {new Signature(Files.readAllBytes(certificate))});
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        WebViewProviderStub.install();
        // A launch is a new process: FileProvider's static path cache would keep an earlier
        // test's cache folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Hands one call to the bridge as the page does, then returns the replies it brought. */
    static List<JSONObject> call(MainActivity activity, String pluginId, String methodName, JSONObject options)
        throws Exception {
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", String.valueOf(System.nanoTime()))
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return settle(activity);
    }

    /**
     * Waits for the app's own threads and the bridge's plugin thread, then runs what they posted to
     * the main thread, collecting each reply sent to the page.
     */
    static List<JSONObject> settle(MainActivity activity) throws Exception {
        awaitAppThreads();
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginThreadDone::countDown);
        pluginThreadDone.await();
        awaitAppThreads();
        List<JSONObject> replies = new ArrayList<>();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = webView.getLastEvaluatedJavascript();
        while (!main.isIdle()) {
            main.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            // Each reply is a script string of its own, so a new one is a new reference.
            if (script != last) {
                replies.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
                last = script;
            }
        }
        return replies;
    }

    private static void awaitAppThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("syncnotes-")) thread.join();
        }
    }

    private static void print(MainActivity activity, List<JSONObject> replies) throws Exception {
        for (JSONObject reply : replies) System.out.println("reply " + reply.toString(2));
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println(describe(started));
        }
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("activity ").append(intent.getAction());
        if (intent.getType() != null) text.append(" type=").append(intent.getType());
        if (intent.getData() != null) text.append(" data=").append(intent.getData());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            text.append(' ').append(key).append('=')
                .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
        }
        return text.toString();
    }
}
