package com.evnonia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Pure helpers behind the log share button: the log bundle is requested over
 * the bridge and the returned text is shared through LogShareProvider.
 */
final class LogShare {
    /** The bridge command and reply type of the log bundle. */
    static final String COMMAND = "log-bundle";

    /** Upper bound accepted from the bundle; anything past it is refused. */
    static final int MAX_BUNDLE_CHARS = 8 * 1024 * 1024;

    private LogShare() {
    }

    /** The command requesting the log bundle, with the device's build details as payload. */
    static JSONObject request() {
        JSONObject payload = new JSONObject();
        BridgeProtocol.put(payload, "sdkInt", Build.VERSION.SDK_INT);
        BridgeProtocol.put(payload, "release", Build.VERSION.RELEASE);
        BridgeProtocol.put(payload, "manufacturer", Build.MANUFACTURER);
        BridgeProtocol.put(payload, "model", Build.MODEL);

        JSONObject command = BridgeProtocol.command(COMMAND);
        BridgeProtocol.put(command, "payload", payload);
        return command;
    }

    static boolean handles(JSONObject event) {
        return event != null && COMMAND.equals(event.optString("type"));
    }

    /** The bundle text, or null when the core did not produce one. */
    static String bundleText(JSONObject event) {
        if (!handles(event) || !event.optBoolean("ok")) {
            return null;
        }
        // opt, not optString, so a non-string "text" such as a number is refused instead of being
        // turned into text.
        Object text = event.opt("text");
        if (!(text instanceof String)) {
            return null;
        }
        String value = (String) text;
        // An empty text is refused. The limit counts UTF-16 chars (8 * 1024 * 1024 = 8,388,608),
        // so the UTF-8 file written later can be larger in bytes.
        return value.isEmpty() || value.length() > MAX_BUNDLE_CHARS ? null : value;
    }

    /** The failure code the page reported, made safe to display and to log. */
    static String failureCode(JSONObject event) {
        String code = event == null ? "" : event.optString("code");
        // Only 1 to 64 letters, digits, '_' or '-' pass. A null event or a missing code gives "",
        // which falls back like any other mismatch.
        return code.matches("^[A-Za-z0-9_-]{1,64}$") ? code : "android-log-bundle-failed";
    }

    /**
     * Writes the bundle where LogShareProvider serves it. A fixed file name keeps
     * every share to one temporary artefact, so they can never accumulate.
     */
    static void write(File cacheDir, String text) throws IOException {
        File bundle = LogShareProvider.bundleFile(cacheDir);
        File directory = bundle.getParentFile();
        // The directory is created only when missing. Failing to create it aborts before any
        // write.
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create the shared log directory");
        }
        // FileOutputStream truncates first, so a previous bundle cannot leak
        // through where a shorter one stops.
        try (OutputStream out = new FileOutputStream(bundle, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Hands the bundle to the system share sheet. */
    static void open(Activity activity, AppVersion version) throws ActivityNotFoundException {
        // With an authority set, the builder makes the path absolute, "/evnonia-log.txt", which is
        // the only path LogShareProvider.resolve accepts.
        Uri uri = new Uri.Builder().scheme("content").authority(LogShareProvider.AUTHORITY)
            .path(LogShareProvider.FILE).build();

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(LogShareProvider.MIME);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT,
            "EVNONIA log " + version.versionName + " (" + version.versionCode + ")");
        // ClipData propagates the read grant to the chosen target, which a bare
        // EXTRA_STREAM URI does not.
        send.setClipData(ClipData.newRawUri("evnonia-log.txt", uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, "Share EVNONIA log"));
    }
}
