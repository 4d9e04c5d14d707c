/*
 * Writes a base64 payload from the web layer to a file in the app cache and offers it through the
 * system share chooser. exportFile validates and decodes the payload, sanitizes the requested name
 * and MIME type, and picks a non-colliding name in the cache exports directory. It then writes the
 * bytes and grants read access to a FileProvider URI for whichever app the user picks. Every
 * failure is reported as a rejected call.
 */
package com.lanneto.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "NoteExport")
public class NoteExportPlugin extends Plugin {

    /**
     * Upper bound on the decoded size, 32 MiB (33,554,432 bytes); the base64 text itself is about
     * a third larger.
     */
    private static final long MAX_EXPORT_BYTES = 32L * 1024L * 1024L;
    private static final int MAX_FILENAME_LENGTH = 150;
    private static final String DEFAULT_FILENAME = "导出笔记";
    private static final String DEFAULT_MIME = "application/octet-stream";
    private static final String EXPORT_DIR = "exports";
    /**
     * Accepts only a bare type/subtype, so a value with parameters such as text/plain;
     * charset=utf-8 falls back to DEFAULT_MIME.
     */
    private static final Pattern MIME_PATTERN = Pattern.compile("^[\\w.+-]+/[\\w.+-]+$");
    private static final Pattern FILENAME_UNSAFE = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

    @PluginMethod
    public void exportFile(PluginCall call) {
        String filename = sanitizeFilename(call.getString("filename"));
        String mimeType = normalizeMime(call.getString("mimeType"));
        String base64 = call.getString("base64");
        if (filename == null || base64 == null || base64.isEmpty()) {
            call.reject("Export payload is missing filename or contents.");
            return;
        }

        final byte[] content;
        try {
            content = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException exception) {
            call.reject("Export payload is not valid base64.", exception);
            return;
        }
        if (content.length == 0 || content.length > MAX_EXPORT_BYTES) {
            call.reject("Export payload size is out of range.");
            return;
        }

        try {
            File directory = new File(getContext().getCacheDir(), EXPORT_DIR);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                call.reject("Cannot create export directory.");
                return;
            }
            File target = uniqueTarget(directory, filename);
            writeBytes(target, content);
            openShareSheet(target, mimeType);
            JSObject resolved = new JSObject();
            resolved.put("status", "saved");
            // The call resolves once the chooser is launched, not when a target app has read the
            // file. Only the bare file name is returned, not the cache path.
            resolved.put("path", target.getName());
            call.resolve(resolved);
        } catch (IOException exception) {
            call.reject("Could not write export file.", exception);
        } catch (ActivityNotFoundException exception) {
            call.reject("No app can receive the exported file.", exception);
        } catch (RuntimeException exception) {
            call.reject("Export failed.", exception);
        }
    }

    private void openShareSheet(File target, String mimeType) {
        // getUriForFile throws IllegalArgumentException unless a provider with this authority
        // exposes the cache exports directory; exportFile reports that as "Export failed."
        Uri uri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            target
        );
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, target.getName());
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(send, target.getName());
        // The read grant is set on both the ACTION_SEND stream and the chooser's ClipData, so the
        // chooser and the chosen app can both open the URI.
        chooser.setClipData(ClipData.newRawUri("syncnotes-export", uri));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(chooser);
    }

    private static void writeBytes(File target, byte[] bytes) throws IOException {
        try (FileOutputStream output = new FileOutputStream(target)) {
            output.write(bytes);
        }
    }

    /**
     * Appends a counter before the extension: if notes.md exists, it tries notes (1).md up to
     * notes (999).md, and archive.tar.gz becomes archive.tar (1).gz. After 999 collisions the
     * IllegalStateException surfaces as "Export failed."
     */
    private static File uniqueTarget(File directory, String filename) {
        File target = new File(directory, filename);
        if (!target.exists()) return target;
        String base = filename;
        String extension = "";
        int dot = filename.lastIndexOf('.');
        if (dot > 0) {
            base = filename.substring(0, dot);
            extension = filename.substring(dot);
        }
        for (int index = 1; index < 1000; index += 1) {
            File candidate = new File(directory, base + " (" + index + ")" + extension);
            if (!candidate.exists()) return candidate;
        }
        throw new IllegalStateException("Too many duplicate export names");
    }

    /**
     * Removes path separators, reserved characters and control characters, then one leading dot,
     * and caps the length at 150 chars. For example, a/b:c.txt becomes abc.txt and .hidden becomes
     * hidden, while a null or fully stripped name becomes DEFAULT_FILENAME. The cut can drop the
     * extension of a long name.
     */
    private static String sanitizeFilename(String raw) {
        if (raw == null) return DEFAULT_FILENAME;
        String safe = FILENAME_UNSAFE.matcher(raw.trim()).replaceAll("").trim();
        if (safe.startsWith(".")) safe = safe.substring(1).trim();
        if (safe.isEmpty()) return DEFAULT_FILENAME;
        return safe.length() > MAX_FILENAME_LENGTH
            ? safe.substring(0, MAX_FILENAME_LENGTH)
            : safe;
    }

    private static String normalizeMime(String raw) {
        if (raw == null) return DEFAULT_MIME;
        String candidate = raw.trim();
        return MIME_PATTERN.matcher(candidate).matches() ? candidate : DEFAULT_MIME;
    }
}
