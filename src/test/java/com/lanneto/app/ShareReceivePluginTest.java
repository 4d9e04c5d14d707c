/*
 * Feeds share intents to the app in three ways: at launch, as a new intent to the running
 * activity, and straight into ShareReceivePlugin.handleIntent. It reads them back through the
 * bridge with takePendingShares, which returns the queued shares and empties the queue. One test
 * checks which URLs openExternalUrl will open. parsingRules covers text merging, blank text, the
 * image size limit and the queue's cap of 16.
 */
package com.lanneto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareReceivePluginTest {
    /**
     * These go into files whose extensions name the other format, so the MIME types the plugin
     * reports must come from the bytes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0};
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0};

    private static JSONArray takePendingShares(MainActivity activity) throws Exception {
        JSONObject reply = Start.call(activity, "ShareReceive", "takePendingShares", null).get(0);
        return reply.getJSONObject("data").getJSONArray("shares");
    }

    private static Uri file(String name, byte[] bytes) throws Exception {
        File file = File.createTempFile("share", name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    @Test
    public void textSharedAtLaunchReachesTheWebLayerOnceWithItsSourceApp() throws Exception {
        // Registering the referrer's package with a label lets the share report "Example Notes" as
        // its source app.
        Start.installApp("com.example.notes", "Example Notes");
        Intent share = Start.shareIntent(new JSONObject()
            .put("text", "Buy milk").put("referrer", "com.example.notes"));
        MainActivity activity = Start.launch(share).get();

        JSONArray shares = takePendingShares(activity);
        assertEquals(1, shares.length());
        assertEquals("Buy milk", shares.getJSONObject(0).getString("text"));
        assertEquals("Example Notes", shares.getJSONObject(0).getString("sourceApp"));
        assertTrue(shares.getJSONObject(0).getLong("receivedAt") > 0);
        // A second take returns nothing, so each share reaches the web layer once.
        assertEquals(0, takePendingShares(activity).length());
    }

    @Test
    public void imagesSharedToTheRunningAppAreSniffedFromTheirBytes() throws Exception {
        // The app is already running; the share arrives through newIntent, and settle waits for
        // its processing.
        ActivityController<MainActivity> controller = Start.launch(Start.launcherIntent());
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        // A .jpg holding the PNG bytes, a .png holding the JPEG bytes, and a .png holding plain
        // text.
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
            file(".jpg", PNG), file(".png", JPEG), file(".png", "not an image".getBytes()))));
        controller.newIntent(share);
        Start.settle(controller.get());

        JSONArray shares = takePendingShares(controller.get());
        // All streams of one intent form one share; the text file is dropped, leaving two images
        // in order, typed by their bytes.
        assertEquals(1, shares.length());
        JSONArray images = shares.getJSONObject(0).getJSONArray("images");
        assertEquals(2, images.length());
        assertEquals("image/png", images.getJSONObject(0).getString("mimeType"));
        assertEquals("image/jpeg", images.getJSONObject(1).getString("mimeType"));
        assertEquals("/9j/4AAA", images.getJSONObject(1).getString("base64"));
    }

    @Test
    public void openExternalUrlOpensOnlyHttpLinks() throws Exception {
        MainActivity activity = Start.launch(Start.launcherIntent()).get();
        JSONObject opened = Start.call(activity, "ShareReceive", "openExternalUrl",
            new JSONObject().put("url", "https://example.org/a")).get(0);
        assertTrue(opened.getBoolean("success"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());

        // Non-HTTP(S) schemes are refused with the same message, and no activity starts for them.
        for (String url : new String[] {"javascript:alert(1)", "file:///data/notes.db"}) {
            JSONObject refused = Start.call(activity, "ShareReceive", "openExternalUrl",
                new JSONObject().put("url", url)).get(0);
            assertFalse(refused.getBoolean("success"));
            assertEquals("Only absolute HTTP(S) URLs can be opened.",
                refused.getJSONObject("error").getString("message"));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void parsingRules() throws Exception {
        MainActivity activity = Start.launch(Start.launcherIntent()).get();
        Intent merged = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Hello world")
            .putExtra(Intent.EXTRA_HTML_TEXT, "<b>Hello</b> world");
        merged.setClipData(new ClipData("shared", new String[] {"text/plain"}, new ClipData.Item("world")));
        merged.getClipData().addItem(new ClipData.Item("Second\r\nline"));
        // EXTRA_HTML_TEXT and the clip item "world" do not appear in the result; "Second\r\nline"
        // becomes "Second\nline", and parts are joined by a blank line.
        ShareReceivePlugin.handleIntent(merged, activity.getContentResolver(), null, 1L);
        // Text that is only whitespace and line breaks adds no share.
        Intent blank = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " \r\n ");
        ShareReceivePlugin.handleIntent(blank, activity.getContentResolver(), null, 1L);
        // PNG bytes padded to one byte over 8 MiB; this image adds no share, since only the merged
        // text share comes back below.
        byte[] oversized = Arrays.copyOf(PNG, 8 * 1024 * 1024 + 1);
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, file(".png", oversized));
        ShareReceivePlugin.handleIntent(image, activity.getContentResolver(), null, 1L);

        JSONArray shares = takePendingShares(activity);
        assertEquals(1, shares.length());
        assertEquals("Hello world\n\nSecond\nline", shares.getJSONObject(0).getString("text"));

        // Queues 17 shares, "share 0" to "share 16"; the 16 returned are the newest, in order, so
        // the oldest one is dropped.
        for (int index = 0; index < 17; index += 1) {
            Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "share " + index);
            ShareReceivePlugin.handleIntent(text, activity.getContentResolver(), null, 1L);
        }
        shares = takePendingShares(activity);
        assertEquals(16, shares.length());
        assertEquals("share 1", shares.getJSONObject(0).getString("text"));
        assertEquals("share 16", shares.getJSONObject(15).getString("text"));
    }
}
