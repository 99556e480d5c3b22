/*
 * Holds the process-wide pieces in one lazily built object and wires them together. The page's
 * outgoing messages go straight to Node, and every line from Node passes through route first.
 * Route consumes page requests and alerts, and it acts on attention, ready and reset messages but
 * lets those three through. NodeHost hands anything route lets through to the Activity's listener.
 * The Logger ring is shared by all of them and by the UI through logSnapshot.
 */
package com.evnonia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoRuntime;

/**
 * The process-wide parts (log ring, version, page, Node host), joined: the page's replies and events
 * go to Node; Node's page requests, alerts, attention codes and key hand-overs are handled here, and
 * every other Node message goes on to the Activity's listener.
 */
final class EvnoniaCore {
    /**
     * Created by the first get call and reused after that; AppHarness.end clears it so that the
     * next test builds a new one.
     */
    private static EvnoniaCore instance;

    final Logger logger = new Logger();
    final AppVersion version;
    final GeckoPageHost page;
    private final Context context;
    private final NodeHost node;

    private EvnoniaCore(Context context) {
        this.context = context;
        version = AppVersion.load(context);
        PowerManager power = context.getSystemService(PowerManager.class);
        // isInteractive is passed as a method reference, so the page reads the live screen state
        // at each call rather than a saved value.
        page = new GeckoPageHost(GeckoRuntime.getDefault(context), logger, power::isInteractive);
        // The node must exist before setSink, and route uses page, which is why page is built
        // first.
        node = new NodeHost(context, logger, this::route);
        page.setSink(node::send);
    }

    static synchronized EvnoniaCore get(Context context) {
        if (instance == null) {
            // The application context is stored, so the core keeps no Activity alive however long
            // the process runs.
            instance = new EvnoniaCore(context.getApplicationContext());
        }
        return instance;
    }

    NodeHost node() {
        return node;
    }

    void setLogListener(Runnable listener) {
        logger.listener = listener;
    }

    String logSnapshot() {
        return logger.snapshot();
    }

    boolean batteryUnrestricted() {
        PowerManager power = context.getSystemService(PowerManager.class);
        // Reports false when there is no PowerManager.
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Handles the Node messages the core owns. Returns true when the Activity is not to see it. */
    private boolean route(JSONObject message) {
        // optString gives "" when type is missing, so such a message matches no branch and goes on
        // to the Activity.
        String type = message.optString("type");
        if ("req".equals(type)) {
            try {
                page.handle(BridgeProtocol.parseRequest(message));
            } catch (BridgeProtocol.InvalidRequest invalid) {
                // A malformed request is still answered under its id, with code "bad-request", so
                // Node never waits for a reply that will not come.
                node.send(BridgeProtocol.failure(invalid.id, invalid.getMessage(), "bad-request"));
            }
            // Requests and alerts return true, so the Activity never sees them and alerts are
            // shown even when no Activity exists.
            return true;
        }
        if (AttackAlertNotifier.isAlertMessage(message)) {
            AttackAlertNotifier.show(context, AttackAlertNotifier.parse(message));
            return true;
        }
        // Attention, ready and a successful reset are handled here but still return false, so the
        // Activity also gets them.
        if ("runtime".equals(type) && "attention".equals(message.optString("kind"))) {
            AttentionNotifier.show(context, message.optString("code"));
        } else if ("ready".equals(type)) {
            // Each ready sends the key without rotation, and a successful reset sends it rotated.
            sendLicensingKeyAsync(false);
        } else if (LicenceRecoveryPanel.handles(message) && "reset".equals(message.optString("kind"))
                && message.optBoolean("ok")) {
            sendLicensingKeyAsync(true);
        }
        return false;
    }

    private void sendLicensingKeyAsync(boolean rotate) {
        // Building the key runs off the main thread. AppHarness.end joins threads by the name
        // "licensing-init".
        new Thread(() -> node.sendLicensingKey(rotate), "licensing-init").start();
    }

    /** A bounded ring of log rows; the listener is told on the main thread after each row. */
    static final class Logger {
        /**
         * When the 501st row is added, the oldest row is dropped, so the ring holds at most 500.
         */
        static final int MAX_ROWS = 500;
        private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

        private final ArrayDeque<String> rows = new ArrayDeque<>();
        private final Handler main = new Handler(Looper.getMainLooper());
        private volatile Runnable listener;

        void add(String tag, String line) {
            // Gives rows such as "12:03:45 NODE text", with the local time only.
            String row = LocalTime.now().format(TIME) + " " + tag + " " + line;
            synchronized (rows) {
                rows.addLast(row);
                if (rows.size() > MAX_ROWS) {
                    rows.removeFirst();
                }
            }
            // The volatile listener is read once, so a listener cleared between the null check and
            // post cannot cause a post of null.
            Runnable current = listener;
            if (current != null) {
                // One post is made per row, so a burst of rows runs the listener that many times.
                main.post(current);
            }
        }

        String snapshot() {
            synchronized (rows) {
                return String.join("\n", rows);
            }
        }
    }
}
