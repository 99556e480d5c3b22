/*
 * Starts the bundled Node program once per process and exchanges newline-framed JSON with it.
 * start copies the asset tree into filesDir, launches the executable on main.js, and starts daemon
 * reader threads for stdout and stderr. Each stdout line goes to onLine, which offers it to the
 * core predicate first and to the Activity listener only if the core declines it. stderr lines are
 * logged only. send and start share one lock; stdin stays null until start succeeds and becomes
 * null again on the first write failure.
 */
package com.evnonia.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the bundled Node core (assets/nodejs-project, copied to filesDir) as a child process, once
 * per process; one JSON object a line each way over its stdin and stdout.
 */
final class NodeHost {
    static final String BUNDLE_DIR = "nodejs-project";
    /** System property naming the Node executable; without it the APK's libnode.so, else node. */
    static final String EXECUTABLE_PROPERTY = "evnonia.node";

    private final Context context;
    private final EvnoniaCore.Logger log;
    /**
     * Returns true when the core has consumed the message.
     */
    private final Predicate<JSONObject> core;
    /** Called on the reader thread. */
    private volatile Consumer<JSONObject> listener;
    /**
     * While this is null, send drops messages silently.
     */
    private Writer stdin;
    private boolean started;

    NodeHost(Context context, EvnoniaCore.Logger log, Predicate<JSONObject> core) {
        this.context = context;
        this.log = log;
        this.core = core;
    }

    void setListener(Consumer<JSONObject> value) {
        listener = value;
    }

    synchronized void start() {
        if (started) {
            return;
        }
        // The flag is set before the try, so a failed start is never retried in this process.
        started = true;
        try {
            File dir = new File(context.getFilesDir(), BUNDLE_DIR);
            copyAssets(BUNDLE_DIR, dir);
            // The copied bundle directory becomes the working directory, so main.js resolves
            // against it.
            Process process = new ProcessBuilder(executable(), "main.js").directory(dir).start();
            stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            read(process.getInputStream(), "node-stdout", this::onLine);
            read(process.getErrorStream(), "node-stderr", line -> log.add("NODE", line));
            log.add("APP", "Node started");
        } catch (IOException e) {
            log.add("APP", "Node could not start: " + e.getMessage());
        }
    }

    private String executable() {
        // Order of precedence: the system property, then libnode.so if present in the native
        // library dir, then "node" looked up on PATH.
        File bundled = new File(context.getApplicationInfo().nativeLibraryDir, "libnode.so");
        return System.getProperty(EXECUTABLE_PROPERTY, bundled.isFile() ? bundled.getPath() : "node");
    }

    private void copyAssets(String path, File target) throws IOException {
        // A path that lists entries is treated as a directory and recursed into; a path that lists
        // none is copied as a single file.
        String[] names = context.getAssets().list(path);
        if (names != null && names.length > 0) {
            for (String name : names) {
                copyAssets(path + "/" + name, new File(target, name));
            }
            return;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(path)) {
            // REPLACE_EXISTING overwrites files already in place, so each start refreshes the copy
            // from the APK.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void read(InputStream stream, String name, Consumer<String> sink) {
        Thread reader = new Thread(() -> {
            try {
                // Reads until the stream ends. An I/O error while reading is caught and ends the
                // thread without logging.
                new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines().forEach(sink);
            } catch (UncheckedIOException gone) {
            }
        }, name);
        // Daemon threads do not keep the JVM alive after the child stops writing.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Called on the stdout reader thread, and directly by tests. A line that is not JSON is logged
     * and dropped.
     */
    void onLine(String line) {
        JSONObject message;
        try {
            message = new JSONObject(line);
        } catch (JSONException e) {
            log.add("APP", "bad line from Node");
            return;
        }
        Consumer<JSONObject> current = listener;
        if (!core.test(message) && current != null) {
            current.accept(message);
        }
    }

    /** Any thread. */
    synchronized void send(JSONObject message) {
        if (stdin == null) {
            return;
        }
        try {
            stdin.write(message.toString());
            // The newline ends the frame. A flush after each message makes Node see it at once.
            stdin.write('\n');
            stdin.flush();
        } catch (IOException e) {
            // After one failed write, every later send is dropped and the loss is logged once.
            stdin = null;
            log.add("APP", "Node is gone: " + e.getMessage());
        }
    }

    void command(String name) {
        send(BridgeProtocol.command(name));
    }

    /** Off the main thread. */
    void sendLicensingKey(boolean rotate) {
        // Runs off the main thread because building the handover may be slow; the log keeps only
        // its code.
        SecureKeyHandover.Handover handover = SecureKeyHandover.build(context, rotate);
        log.add("APP", "licensing key " + (rotate ? "rotated: " : "") + handover.code);
        send(handover.message);
    }
}
