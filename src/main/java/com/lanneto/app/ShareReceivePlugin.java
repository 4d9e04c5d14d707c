/*
 * Turns Android share intents into JSON payloads queued for the web layer, and opens external
 * links on its behalf. MainActivity calls the static isShareIntent and then handleIntent on a
 * background thread. Parsing gathers text from several extras and ClipData, deduplicates it, reads
 * shared images and sniffs them into base64, and adds title, subject, source app and arrival time.
 * Payloads wait in a static bounded queue shared by all threads and plugin instances until
 * takePendingShares drains them in arrival order. A failing part is skipped quietly, so one bad
 * attachment never loses the rest of a share.
 */
package com.lanneto.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "ShareReceive")
public class ShareReceivePlugin extends Plugin {

    /**
     * Holds at most 16 undelivered shares. Because it is static, it persists independently of any
     * plugin instance, and offer evicts the oldest entry when it is full.
     */
    private static final BlockingQueue<JSObject> PENDING = new ArrayBlockingQueue<>(16);
    /**
     * Per-attachment cap of 8 MiB (8,388,608 bytes); the base64 form of a full-size image is
     * 11,184,812 characters.
     */
    private static final long MAX_IMAGE_BYTES = 8L * 1024L * 1024L;
    private static final int READ_BUFFER_BYTES = 64 * 1024;

    public static void handleIntent(
        Intent intent,
        ContentResolver resolver,
        String sourceAppName,
        long receivedAt
    ) {
        // No MIME check happens here, so callers gate with isShareIntent first, as MainActivity
        // does. Actions other than the two sends produce nothing.
        if (intent == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            offerWithReceiptMetadata(parseSingleSend(intent, resolver), sourceAppName, receivedAt);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            offerWithReceiptMetadata(parseMultipleSend(intent, resolver), sourceAppName, receivedAt);
        }
    }

    public static boolean isShareIntent(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        String type = intent.getType();
        if (type == null) return false;
        // ACTION_SEND accepts exactly text/plain or any image/ subtype, while ACTION_SEND_MULTIPLE
        // accepts images only. text/html, or a multi-send of text/plain, therefore returns false.
        if (Intent.ACTION_SEND.equals(action)) {
            return "text/plain".equals(type) || type.startsWith("image/");
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return type.startsWith("image/");
        }
        return false;
    }

    @PluginMethod
    public void takePendingShares(PluginCall call) {
        List<JSObject> drained = new ArrayList<>();
        // drainTo removes every queued share at once, so each share reaches the web layer only
        // once. An empty queue resolves with an empty shares array.
        PENDING.drainTo(drained);
        JSArray shares = new JSArray();
        for (JSObject item : drained) {
            shares.put(item);
        }
        JSObject resolved = new JSObject();
        resolved.put("shares", shares);
        call.resolve(resolved);
    }

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        String rawUrl = call.getString("url");
        Uri uri = safeHttpUri(rawUrl);
        if (uri == null) {
            call.reject("Only absolute HTTP(S) URLs can be opened.");
            return;
        }
        try {
            // ACTION_VIEW leaves the choice of handler to the system; a missing handler becomes a
            // rejected call.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("No app can open this link.", error);
        }
    }

    private static void offer(JSObject share) {
        // When the queue is full, drop the oldest entry (poll) to make room for the new share.
        while (!PENDING.offer(share)) {
            try {
                PENDING.poll(1L, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                // On interrupt the share is dropped and the interrupt flag is restored so the
                // thread's owner can still see it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void offerWithReceiptMetadata(
        JSObject share,
        String sourceAppName,
        long receivedAt
    ) {
        // A null share means nothing usable was parsed, so nothing is queued. sourceApp is added
        // only when non-blank, and receivedAt only when positive.
        if (share == null) return;
        if (sourceAppName != null && !sourceAppName.trim().isEmpty()) {
            share.put("sourceApp", sourceAppName.trim());
        }
        if (receivedAt > 0) {
            share.put("receivedAt", receivedAt);
        }
        offer(share);
    }

    private static JSObject parseSingleSend(Intent intent, ContentResolver resolver) {
        String type = intent.getType();
        // Text and metadata are read before the type branch so that an image share can carry them
        // too.
        String text = mergedShareText(intent);
        String title = textExtra(intent, Intent.EXTRA_TITLE);
        String subject = textExtra(intent, Intent.EXTRA_SUBJECT);
        if (type != null && type.startsWith("image/")) {
            // Only one stream is read for a single send; its declared image type is ignored and
            // the bytes are sniffed instead. An image share whose stream fails but which has a
            // subject still yields a share holding just that subject.
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            List<JSObject> images = new ArrayList<>();
            if (stream != null) collectImage(stream, resolver, images);
            // If stream was null OR decode failed but text exists, fall back to text-only.
            if (images.isEmpty() && text == null && title == null && subject == null) {
                return null;
            }
            JSObject share = new JSObject();
            if (text != null) share.put("text", text);
            if (!images.isEmpty()) share.put("images", toArray(images));
            addTitleMetadata(share, title, subject);
            return share;
        }
        if (text != null || title != null || subject != null) {
            JSObject share = new JSObject();
            if (text != null) share.put("text", text);
            addTitleMetadata(share, title, subject);
            return share;
        }
        return null;
    }

    private static JSObject parseMultipleSend(Intent intent, ContentResolver resolver) {
        // Each URI is read on its own and null entries or failed reads are skipped, so three
        // streams with one oversized image give a share with two images.
        ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<JSObject> images = new ArrayList<>();
        if (streams != null) {
            for (Uri uri : streams) {
                if (uri != null) collectImage(uri, resolver, images);
            }
        }
        // Even when no images were decoded, surface any accompanying text/title.
        String text = mergedShareText(intent);
        String title = textExtra(intent, Intent.EXTRA_TITLE);
        String subject = textExtra(intent, Intent.EXTRA_SUBJECT);
        if (images.isEmpty() && text == null && title == null && subject == null) {
            return null;
        }
        JSObject share = new JSObject();
        if (text != null) share.put("text", text);
        if (!images.isEmpty()) share.put("images", toArray(images));
        addTitleMetadata(share, title, subject);
        return share;
    }

    private static void addTitleMetadata(JSObject share, String title, String subject) {
        if (title != null) share.put("title", title);
        if (subject != null) share.put("subject", subject);
    }

    /**
     * Only CharSequence values count. An extra of any other type, or text that is blank after
     * line-ending normalization, reads as null.
     */
    private static String textExtra(Intent intent, String key) {
        if (intent.getExtras() == null) {
            return null;
        }
        Object value = intent.getExtras().get(key);
        return value instanceof CharSequence ? sanitizeText(value.toString()) : null;
    }

    private static String mergedShareText(Intent intent) {
        // Insertion order fixes output order: EXTRA_TEXT, EXTRA_PROCESS_TEXT, HTML text, then each
        // ClipData item. The set drops exact duplicates.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        addTextCandidate(candidates, textExtra(intent, Intent.EXTRA_TEXT));
        addTextCandidate(candidates, textExtra(intent, Intent.EXTRA_PROCESS_TEXT));
        addTextCandidate(candidates, htmlExtra(intent, Intent.EXTRA_HTML_TEXT));
        addClipDataTextCandidates(candidates, intent.getClipData());
        if (candidates.isEmpty()) return null;

        List<String> values = new ArrayList<>(candidates);
        boolean[] containedInLonger = new boolean[values.size()];
        for (int index = 0; index < values.size(); index += 1) {
            String shorter = values.get(index);
            for (int longerIndex = 0; longerIndex < values.size(); longerIndex += 1) {
                if (index == longerIndex) continue;
                String longer = values.get(longerIndex);
                if (longer.length() > shorter.length() && longer.contains(shorter)) {
                    containedInLonger[index] = true;
                    break;
                }
            }
        }

        StringBuilder merged = new StringBuilder();
        for (int index = 0; index < values.size(); index += 1) {
            if (containedInLonger[index]) continue;
            if (merged.length() > 0) merged.append("\n\n");
            merged.append(values.get(index));
        }
        return merged.length() == 0 ? values.get(0) : merged.toString();
    }

    private static String htmlExtra(Intent intent, String key) {
        if (intent.getExtras() == null) return null;
        Object value = intent.getExtras().get(key);
        return value instanceof CharSequence ? sanitizeHtmlText(value.toString()) : null;
    }

    private static void addClipDataTextCandidates(Set<String> candidates, ClipData clipData) {
        if (clipData == null) return;
        for (int index = 0; index < clipData.getItemCount(); index += 1) {
            ClipData.Item item = clipData.getItemAt(index);
            if (item == null) continue;
            CharSequence text = item.getText();
            if (text != null) addTextCandidate(candidates, sanitizeText(text.toString()));
            addTextCandidate(candidates, sanitizeHtmlText(item.getHtmlText()));
            Uri uri = item.getUri();
            if (uri != null) {
                Uri safeUri = safeHttpUri(uri.toString());
                if (safeUri != null) addTextCandidate(candidates, safeUri.toString());
            }
        }
    }

    private static void addTextCandidate(Set<String> candidates, String value) {
        if (value != null) candidates.add(value);
    }

    /**
     * Html.fromHtml turns markup into plain text with the tags dropped, and the result then gets
     * the same blank check as plain text.
     */
    private static String sanitizeHtmlText(String value) {
        if (value == null) return null;
        return sanitizeText(Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString());
    }

    private static Uri safeHttpUri(String value) {
        if (value == null) return null;
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        if (uri.getHost() == null || uri.getUserInfo() != null) return null;
        if (scheme == null) return null;
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        return uri;
    }

    private static JSArray toArray(List<JSObject> images) {
        JSArray array = new JSArray();
        for (JSObject image : images) {
            array.put(image);
        }
        return array;
    }

    private static String sanitizeText(String value) {
        if (value == null) return null;
        // CRLF and lone CR become LF so the same text from different senders compares equal in the
        // dedup step. Surrounding whitespace is kept, and only an all-whitespace value becomes
        // null.
        String normalized = value.replace("\r\n", "\n").replace('\r', '\n');
        return normalized.trim().isEmpty() ? null : normalized;
    }

    private static void collectImage(Uri uri, ContentResolver resolver, List<JSObject> images) {
        // Oversized, empty or unreadable streams and unrecognized formats are dropped, and the
        // stored mimeType comes from the sniffed bytes. NO_WRAP keeps the base64 free of line
        // breaks.
        byte[] bytes = readBounded(resolver, uri, MAX_IMAGE_BYTES);
        if (bytes == null) return;
        String mimeType = sniffImageMime(bytes);
        if (mimeType == null) return;
        JSObject image = new JSObject();
        image.put("mimeType", mimeType);
        image.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
        images.add(image);
    }

    private static byte[] readBounded(ContentResolver resolver, Uri uri, long maxBytes) {
        try (InputStream stream = resolver.openInputStream(uri)) {
            if (stream == null) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[READ_BUFFER_BYTES];
            // total is a long that is checked after each read, so reading stops as soon as the cap
            // is passed: exactly 8,388,608 bytes succeed and one more returns null.
            long total = 0;
            int read;
            while ((read = stream.read(buffer)) != -1) {
                total += read;
                if (total > maxBytes) return null;
                output.write(buffer, 0, read);
            }
            return output.size() == 0 ? null : output.toByteArray();
        } catch (IOException | SecurityException ignored) {
            // Shared streams are an untrusted boundary. Skip one failed attachment.
            return null;
        }
    }

    /**
     * Matches the leading bytes against fixed signatures for PNG, JPEG, GIF and WebP. Each length
     * guard comes first so short arrays never index out of range, and any other format returns
     * null.
     */
    private static String sniffImageMime(byte[] bytes) {
        if (bytes.length >= 8
            && (bytes[0] & 0xFF) == 0x89
            && bytes[1] == 'P'
            && bytes[2] == 'N'
            && bytes[3] == 'G'
            && bytes[4] == 0x0D
            && bytes[5] == 0x0A
            && bytes[6] == 0x1A
            && bytes[7] == 0x0A
        ) {
            return "image/png";
        }
        if (bytes.length >= 3
            && (bytes[0] & 0xFF) == 0xFF
            && (bytes[1] & 0xFF) == 0xD8
            && (bytes[2] & 0xFF) == 0xFF
        ) {
            return "image/jpeg";
        }
        if (bytes.length >= 6
            && bytes[0] == 'G'
            && bytes[1] == 'I'
            && bytes[2] == 'F'
            && bytes[3] == '8'
            && (bytes[4] == '7' || bytes[4] == '9')
            && bytes[5] == 'a'
        ) {
            return "image/gif";
        }
        if (bytes.length >= 12
            && bytes[0] == 'R'
            && bytes[1] == 'I'
            && bytes[2] == 'F'
            && bytes[3] == 'F'
            && bytes[8] == 'W'
            && bytes[9] == 'E'
            && bytes[10] == 'B'
            && bytes[11] == 'P'
        ) {
            return "image/webp";
        }
        return null;
    }
}
