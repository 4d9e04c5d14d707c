/*
 * Calls NoteExport's exportFile through the bridge with a filename, MIME type and base64 contents.
 * It then checks the file saved under the cache's exports folder and the share chooser the plugin
 * starts for it. The second test covers empty contents, name cleaning and a MIME type with
 * parameters.
 */
package com.lanneto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NoteExportPluginTest {

    /**
     * exportFile answers with a single reply, taken as its result.
     */
    private static JSONObject export(MainActivity activity, String filename, String mimeType, String base64)
        throws Exception {
        JSONObject options = new JSONObject().put("filename", filename).put("mimeType", mimeType).put("base64", base64);
        return Start.call(activity, "NoteExport", "exportFile", options).get(0);
    }

    @Test
    public void exportedNoteIsSavedAndOfferedThroughTheChooser() throws Exception {
        MainActivity activity = Start.launch(Start.launcherIntent()).get();
        byte[] note = "# Title\n".getBytes();
        String base64 = Base64.encodeToString(note, Base64.NO_WRAP);
        File exports = new File(activity.getCacheDir(), "exports");

        // Exporting the same name twice keeps both copies: the second gets " (1)" before the
        // extension, holding the same bytes.
        for (String expected : new String[] {"notes.md", "notes (1).md"}) {
            JSONObject reply = export(activity, "notes.md", "text/markdown", base64);
            assertEquals("saved", reply.getJSONObject("data").getString("status"));
            assertEquals(expected, reply.getJSONObject("data").getString("path"));
            assertArrayEquals(note, Files.readAllBytes(new File(exports, expected).toPath()));

            // Each export starts a chooser that wraps an ACTION_SEND carrying the file's content
            // URI with a read grant and the same URI in its ClipData.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/markdown", send.getType());
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            assertTrue(stream.toString().startsWith("content://com.lanneto.app.fileprovider/"));
            // The URI's last segment, once decoded, is the saved name, space and brackets
            // included.
            assertEquals(expected, Uri.decode(stream.getLastPathSegment()));
            assertEquals(stream, chooser.getClipData().getItemAt(0).getUri());
        }
    }

    @Test
    public void exportRules() throws Exception {
        MainActivity activity = Start.launch(Start.launcherIntent()).get();
        // Empty base64 counts as missing contents.
        JSONObject missing = export(activity, "notes.md", "text/markdown", "");
        assertFalse(missing.getBoolean("success"));
        assertEquals("Export payload is missing filename or contents.",
            missing.getJSONObject("error").getString("message"));

        String base64 = Base64.encodeToString("x".getBytes(), Base64.NO_WRAP);
        // "/" and ":" are dropped, "a/b:c.txt" giving "abc.txt", and a leading dot is removed,
        // ".hidden" giving "hidden".
        assertEquals("abc.txt", export(activity, "a/b:c.txt", "text/plain", base64).getJSONObject("data").getString("path"));
        assertEquals("hidden", export(activity, ".hidden", "text/plain", base64).getJSONObject("data").getString("path"));
        // These pop the two choosers started above, so the next one belongs to page.txt.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).getNextStartedActivity();
        export(activity, "page.txt", "text/plain; charset=utf-8", base64);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // "text/plain; charset=utf-8" has parameters, so the send intent falls back to
        // application/octet-stream.
        assertEquals("application/octet-stream", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());
    }
}
