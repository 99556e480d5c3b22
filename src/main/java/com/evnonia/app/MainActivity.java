/*
 * Builds the single screen, keeps it in step with the Node host and carries process-wide state
 * across Activity recreation. onCreate builds the views, points the log listener and Node listener
 * at this class and starts Node last. Node callbacks do their logging directly but post all widget
 * work through the shared main Handler. Those posted jobs look up the static current when they
 * run, so they always reach the live instance. Static flags such as nodeReady, licensingInitOk,
 * selectedTab and the once-per-process guards outlive any instance and are replayed into new
 * widgets.
 */
package com.evnonia.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoView;

/**
 * Shell activity. A tab bar switches between the GeckoView game page, the
 * EVNONIA page and the Device panel, which drives the bundled Node.js runtime:
 * self-check, start/stop the bot runtime, the input probe, log sharing and
 * the live log. A toggle starts/stops the EvnoniaService foreground service.
 */
public class MainActivity extends Activity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so
     * results for any other request are ignored.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1;

    /**
     * Buttons that send work to Node. Each is created disabled and all are enabled together once
     * Node reports ready, or already in onCreate if an earlier instance saw that.
     */
    private final List<Button> commandButtons = new ArrayList<>();
    /**
     * Tab buttons tagged with the TAB_ constants; selectTab compares these tags to disable the
     * active tab.
     */
    private final List<Button> tabButtons = new ArrayList<>();
    private ScrollView logScroll;
    private View devicePanel;

    private static final String TAB_GAME = "game";
    private static final String TAB_EVNONIA = "evnonia";
    private static final String TAB_DEVICE = "device";
    /**
     * Static so the chosen tab outlives a recreated Activity; EVNONIA is shown on the first launch
     * of the process.
     */
    private static String selectedTab = TAB_EVNONIA;

    /**
     * One main-looper Handler shared by all instances. Jobs posted from callbacks resolve current
     * when they run rather than using the instance that posted them.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Set on the first ready message, so the automatic self-check is issued only once per process.
     */
    private static boolean autoCheckDone;
    /**
     * Written only inside a main-thread post when ready arrives. onCreate reads it to give a
     * recreated Activity's buttons the right enabled state without waiting for another ready.
     */
    private static boolean nodeReady;
    /** The result of the licensing key seed, kept so a recreated Activity can
     *  replay it. Set only on the main thread. */
    private static Boolean licensingInitOk;
    private Button backgroundButton;
    /**
     * Set on the first onStart, so the remembered background mode is restored once per process and
     * not each time the screen returns to view.
     */
    private static boolean backgroundRestoreChecked;
    /**
     * The evnonia-shell preferences: the remembered background choice (through
     * BackgroundPreference) and the batteryPromptShown flag.
     */
    private SharedPreferences prefs;
    /** The live instance, read by callbacks that outlive an Activity. */
    private static MainActivity current;

    /**
     * Obtained in onCreate. It supplies the logger, the GeckoView page, the Node host and the
     * version used throughout.
     */
    private EvnoniaCore core;
    private GeckoView geckoView;
    private UiWebHost uiHost;
    private RuntimePanel runtimePanel;
    private LicenceRecoveryPanel recoveryPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, because showLog and every posted job find the Activity only
        // through current.
        current = this;
        core = EvnoniaCore.get(this);
        prefs = getSharedPreferences(BackgroundPreference.PREFS, MODE_PRIVATE);

        // Must come before showLog and attachView, which need logView and geckoView to exist.
        buildUi();

        // A static method reference, so the listener keeps working for whichever instance is
        // current rather than pinning this one.
        core.setLogListener(MainActivity::showLog);
        showLog();

        // Reattach to a GeckoSession that survived an Activity recreation.
        core.page.attachView(geckoView);

        NodeHost node = core.node();
        // Bound to the process-wide core and the application context, not to this instance, so
        // Node, which outlives a closed screen, does not hold it.
        EvnoniaCore shared = core;
        Context app = getApplicationContext();
        node.setListener(message -> onNodeMessage(shared, app, message));
        // Every button in commandButtons, including Share log, follows the same ready flag.
        for (Button b : commandButtons) {
            b.setEnabled(nodeReady);
        }
        // Replay a licensing result already learned by an earlier instance.
        if (licensingInitOk != null) {
            uiHost.onLicensingInit(licensingInitOk);
        }
        // Restore the remembered tab (it survives an Activity recreation too).
        selectTab(selectedTab);
        // Called last, once the listener, buttons, replayed licensing state and tab are all in
        // place.
        node.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with becameHidden and onActivityStop in onStop, in the reverse order.
        core.page.becameVisible(geckoView);
        uiHost.onActivityStart();
        renderBackgroundButton();
        // Restore the remembered background mode once per process, on the next tick.
        if (!backgroundRestoreChecked) {
            backgroundRestoreChecked = true;
            // Posted rather than run inline, so the restore happens after onStart returns;
            // restoreBackgroundMode checks again that this instance is still current.
            main.post(this::restoreBackgroundMode);
        }
    }

    @Override
    protected void onStop() {
        uiHost.onActivityStop();
        core.page.becameHidden();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        uiHost.destroy();
        core.page.detachView(geckoView);
        // A newer instance may already have replaced current; clearing only our own reference
        // keeps the newer one reachable.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    // ---- Node message handling ----------------------------------------

    /** Node event -> UI state and the visible log. Widget work is posted to
     *  the main thread and applied to the live instance only. */
    private static void onNodeMessage(EvnoniaCore core, Context app, JSONObject message) {
        // optString gives an empty string when type is absent. A message matching none of the
        // branches below, including the two handles checks, is dropped with no effect.
        String type = message.optString("type");
        if ("ui".equals(type)) {
            // Handed to the EVNONIA page host without entering the log.
            main.post(() -> {
                MainActivity activity = current;
                if (activity != null && activity.uiHost != null) {
                    activity.uiHost.onNodeMessage(message);
                }
            });
            return;
        }
        if (LicenceRecoveryPanel.handles(message)) {
            // Read outside the post so the job below compares a plain string.
            String kind = message.optString("kind");
            main.post(() -> {
                // The licensing verdict is noted before the instance guard so
                // a later instance can replay it.
                if ("init".equals(kind)) {
                    licensingInitOk = message.optBoolean("ok");
                }
                MainActivity activity = current;
                // With no live instance only licensingInitOk is kept; the panel render and page
                // notifications are skipped.
                if (activity == null) return;
                if (activity.recoveryPanel != null) {
                    activity.recoveryPanel.render(message);
                }
                if ("init".equals(kind)) {
                    activity.uiHost.onLicensingInit(message.optBoolean("ok"));
                }
                // A successful reset needs the page reloaded.
                if ("reset".equals(kind) && message.optBoolean("ok")) {
                    activity.uiHost.reload();
                }
            });
            return;
        }
        if (LogShare.handles(message)) {
            // The bundle goes to the chooser, never into the log ring.
            onLogBundle(core, app, message);
            return;
        }
        if ("runtime".equals(type)) {
            // describe() returns null for messages that get no log row.
            String line = RuntimePanel.describe(message);
            if (line == null) return;
            // Logged before the post, so the row reaches the log ring even when no Activity is
            // alive.
            core.logger.add("RUNTIME", line);
            main.post(() -> {
                MainActivity activity = current;
                if (activity != null && activity.runtimePanel != null) {
                    activity.runtimePanel.render(message, line);
                }
            });
            return;
        }
        if ("ready".equals(type)) {
            core.logger.add("APP", "Node ready: " + message.optString("nodeVersion"));
            main.post(() -> {
                // Set before the instance guard so an Activity created later still enables its
                // buttons.
                nodeReady = true;
                MainActivity activity = current;
                if (activity == null) return;
                for (Button b : activity.commandButtons) {
                    b.setEnabled(true);
                }
                if (activity.runtimePanel != null) {
                    activity.runtimePanel.requestStatus();
                }
                if (activity.recoveryPanel != null) {
                    activity.recoveryPanel.requestGate();
                }
                // The automatic self-check runs once per process; manual taps
                // are unaffected.
                if (!autoCheckDone) {
                    autoCheckDone = true;
                    // Uses the live instance's status line, which then stays grey until a report
                    // message overwrites it.
                    activity.runCommand("selfcheck", "Running the Node self-check...");
                }
            });
        } else if ("report".equals(type)) {
            // Example: kind "selfcheck", pass true and lines ["a","b"] give "selfcheck:
            // PASS\na\nb" in the status, and "a" and "b" are each also logged under REPORT.
            boolean pass = message.optBoolean("pass");
            StringBuilder text = new StringBuilder(message.optString("kind") + ": "
                    + (pass ? "PASS" : "FAIL"));
            JSONArray lines = message.optJSONArray("lines");
            if (lines != null) {
                for (int i = 0; i < lines.length(); i++) {
                    text.append('\n').append(lines.optString(i));
                    core.logger.add("REPORT", lines.optString(i));
                }
            }
            // The text is built before posting; only the widget update runs on the main thread,
            // against the live instance.
            main.post(() -> {
                MainActivity activity = current;
                if (activity == null) return;
                activity.status.setText(text.toString());
                activity.status.setBackgroundColor(pass ? Color.rgb(200, 240, 200)
                        : Color.rgb(250, 205, 205));
            });
        }
    }

    /** Main thread: ask Node for the sanitised log bundle. */
    private void requestLogShare() {
        // Grey marks work in progress, the same colour runCommand uses; the outcome arrives later
        // through onNodeMessage and onLogBundle.
        status.setText("Building the sanitised log bundle...");
        status.setBackgroundColor(Color.rgb(235, 235, 235));
        sendToNode(LogShare.request());
    }

    /** Write the bundle off-thread and offer the chooser. */
    private static void onLogBundle(EvnoniaCore core, Context app, JSONObject message) {
        // A null text means Node produced no bundle; failureCode then supplies the reason shown in
        // the status and log.
        String text = LogShare.bundleText(message);
        if (text == null) {
            String reason = LogShare.failureCode(message);
            core.logger.add("APP", "log share refused: " + reason);
            main.post(() -> showStatus("Log share failed (" + reason + ")", false));
            return;
        }
        // Writing the file is disk work, so it runs on its own thread named log-share and reports
        // back through posts.
        new Thread(() -> {
            try {
                // Uses the application context's cache directory, so the write does not depend on
                // any Activity staying alive.
                LogShare.write(app.getCacheDir(), text);
            } catch (IOException e) {
                core.logger.add("APP", "log share: the bundle could not be written");
                main.post(() -> showStatus("Log share failed (write)", false));
                return;
            }
            // Size in whole KiB by integer division of the character count. For example, 3000
            // characters report as 2 KiB.
            core.logger.add("APP", "log share: bundle ready ("
                    + (text.length() / 1024) + " KiB)");
            main.post(() -> {
                MainActivity activity = current;
                if (activity == null) return;
                try {
                    // Uses the live instance and its core version, since the screen may have
                    // been replaced while the file was written.
                    LogShare.open(activity, activity.core.version);
                    showStatus("Log bundle ready: choose where to send it", true);
                } catch (ActivityNotFoundException e) {
                    showStatus("No app can receive the log on this device", false);
                }
            });
        }, "log-share").start();
    }

    /** Main thread: status line with the shared green/red verdict colours. */
    private static void showStatus(String message, boolean ok) {
        // Static so posted jobs from any instance reach the live one; it does nothing when no
        // Activity is alive.
        MainActivity activity = current;
        if (activity == null) return;
        activity.status.setText(message);
        activity.status.setBackgroundColor(ok ? Color.rgb(200, 240, 200)
                : Color.rgb(250, 205, 205));
    }

    /**
     * Sets the grey in-progress status, then sends the command name to Node; a later report
     * message can replace that text with the verdict.
     */
    private void runCommand(String command, String phase) {
        status.setText(phase);
        status.setBackgroundColor(Color.rgb(235, 235, 235));
        core.node().command(command);
    }

    // ---- Background mode (EvnoniaService toggle) ----------------------

    /** Main thread: start/stop the service. */
    private void toggleBackground() {
        // The service's running state, not the button text, decides which way the toggle goes.
        if (EvnoniaService.isRunning()) {
            // Remembering off stops a later process from restoring background mode on its next
            // start.
            BackgroundPreference.remember(prefs, false);
            EvnoniaService.stop(this);
            core.logger.add("BG:", "mode | off");
        } else {
            enterBackgroundMode();
        }
        // Re-read the service state shortly after so the button reflects it.
        main.postDelayed(this::renderBackgroundButton, 300L);
    }

    /** Remember the choice, ask for the background permissions and start the service. */
    private void enterBackgroundMode() {
        // The choice is stored before the prompts, so it stands even if the user dismisses them.
        BackgroundPreference.remember(prefs, true);
        // Both prompts only launch system UI and do not block. The service is started right after,
        // whatever the user answers.
        requestNotificationPermission();
        askBatteryExemptionOnce();
        core.logger.add("BG:", "mode | on; battery "
                + (core.batteryUnrestricted() ? "Unrestricted (optimisation off)"
                        : "OPTIMISED (Doze may pause the page)"));
        EvnoniaService.start(this);
    }

    /** Re-enter the remembered background mode if the restore decision allows it. */
    private void restoreBackgroundMode() {
        // This runs from a post made in onStart. By then the Activity may have been replaced or be
        // finishing, and then nothing is done.
        if (current != this || isFinishing()) return;
        // Inputs are the remembered choice, whether the service already runs, whether the
        // notification prompt is still due, and whether the battery prompt would still be shown
        // (optimisation on and never shown before).
        BackgroundPreference.Restore decision = BackgroundPreference.restoreDecision(
                BackgroundPreference.remembered(prefs),
                EvnoniaService.isRunning(),
                notificationPromptNeeded(),
                BackgroundPreference.batteryPromptPending(
                        core.batteryUnrestricted(),
                        prefs.getBoolean(BackgroundPreference.KEY_BATTERY_PROMPT_SHOWN, false)));
        // A null line means this decision has nothing to log.
        String line = BackgroundPreference.restoreLog(decision);
        if (line != null) {
            core.logger.add("BG:", line);
        }
        // Every decision other than RESTORE leaves the service and the preference as they are.
        if (decision != BackgroundPreference.Restore.RESTORE) return;
        enterBackgroundMode();
        main.postDelayed(this::renderBackgroundButton, 300L);
    }

    /** True when the notification permission still has to be requested (API 33+). */
    private boolean notificationPromptNeeded() {
        // Below API 33 the permission is not granted at runtime, so no prompt is ever needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED;
    }

    private void renderBackgroundButton() {
        if (backgroundButton == null) return;
        // The label reflects the service's reported state, not the stored preference.
        backgroundButton.setText(EvnoniaService.isRunning() ? "Background: ON"
                : "Background: off");
    }

    /**
     * Main thread: API 33+ requires a runtime grant for the foreground-service
     * notification.
     */
    private void requestNotificationPermission() {
        // Skipped when the permission is already granted or the platform is below API 33.
        if (!notificationPromptNeeded()) return;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_REQUEST);
    }

    /** Main thread: log whether notifications were allowed. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST) return;
        // An empty result array, as when the request is cancelled, counts as not granted.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        core.logger.add("BG:", "notifications | "
                + (granted ? "allowed"
                        : "NOT allowed (the service still runs, without a visible status)"));
    }

    /** Main thread: ask once to ignore battery optimisation. */
    private void askBatteryExemptionOnce() {
        if (core.batteryUnrestricted()) return;
        if (prefs.getBoolean(BackgroundPreference.KEY_BATTERY_PROMPT_SHOWN, false)) return;
        // The flag is written before launching the settings screen, so a failed launch still
        // counts as asked. The flag also feeds batteryPromptPending during restore.
        prefs.edit().putBoolean(BackgroundPreference.KEY_BATTERY_PROMPT_SHOWN, true).apply();
        core.logger.add("BG:", "battery | asking once to ignore battery optimisation");
        try {
            // The package: URI names this app, so the system dialog asks about it alone.
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            core.logger.add("BG:",
                    "battery | no dialog; set Battery to Unrestricted in the app settings");
        }
    }

    // ---- Layout ---------------------------------------------------------

    private void buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // Tab bar plus the background toggle.
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        addTab(tabBar, "Game", TAB_GAME);
        addTab(tabBar, "EVNONIA", TAB_EVNONIA);
        addTab(tabBar, "Device", TAB_DEVICE);
        // Its label is filled in later by renderBackgroundButton from onStart.
        backgroundButton = new Button(this);
        backgroundButton.setOnClickListener(v -> toggleBackground());
        tabBar.addView(backgroundButton);
        root.addView(tabBar);

        // The content area stacks the views; later ones draw on top.
        FrameLayout content = new FrameLayout(this);

        // Created unattached; onCreate attaches the page's session to it once buildUi returns.
        geckoView = new GeckoView(this);
        content.addView(geckoView, matchParent());

        // The EVNONIA page host, above geckoView.
        uiHost = new UiWebHost(this, core.logger, this::sendToNode);
        content.addView(uiHost.view(), matchParent());

        // Device panel (Self-check, runtime, input probe, Node log).
        devicePanel = buildDevicePanel();
        // Added last, so it draws over both web views when visible. The Game tab shows geckoView
        // by hiding the two layers above it.
        content.addView(devicePanel, matchParent());

        // Zero height with weight 1 lets the content fill all space below the tab bar.
        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private View buildDevicePanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(16, 16, 16, 16);
        panel.setBackgroundColor(Color.WHITE);

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView versionLine = new TextView(this);
        versionLine.setText(core.version.describe());
        versionLine.setTextSize(12);
        versionLine.setTextIsSelectable(true);
        topRow.addView(versionLine, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button shareLogButton = new Button(this);
        shareLogButton.setText("Share log");
        // Disabled and listed in commandButtons, so it becomes usable only once Node is ready,
        // like the command row.
        shareLogButton.setEnabled(false);
        shareLogButton.setOnClickListener(v -> requestLogShare());
        commandButtons.add(shareLogButton);
        topRow.addView(shareLogButton);
        panel.addView(topRow);

        // Assigned here rather than at its declaration; runCommand, showStatus and the report
        // handler all write to it.
        status = new TextView(this);
        status.setText("Starting Node.js and GeckoView...");
        status.setTextSize(14);
        status.setPadding(12, 12, 12, 12);
        panel.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Licence recovery and runtime panels sit between the status and the controls.
        recoveryPanel = new LicenceRecoveryPanel(this, this::sendToNode, this::retryLicensingInit);
        panel.addView(recoveryPanel.view());
        runtimePanel = new RuntimePanel(this, this::sendToNode);
        panel.addView(runtimePanel.view());

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        addButton(buttonRow, "Self-check", "selfcheck", "Running the Node self-check...");
        addButton(buttonRow, "Start bot", "runtime-start",
                "Starting the bot runtime (session and villages only)...");
        addButton(buttonRow, "Stop bot", "runtime-stop", "Stopping the bot runtime...");
        addButton(buttonRow, "Input probe", "input-probe",
                "Running the input probe on the bundled test page...");
        panel.addView(buttonRow);

        // The log view sits in a ScrollView weighted to take the panel's leftover height, and
        // showLog scrolls it to the end.
        logScroll = new ScrollView(this);
        logView = new TextView(this);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setTextSize(11);
        logView.setTextIsSelectable(true);
        logScroll.addView(logView);
        panel.addView(logScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        return panel;
    }

    /**
     * Both fields are assigned only in buildDevicePanel. showLog checks logView for null because
     * the listener can fire before the panel exists.
     */
    private TextView status;
    private TextView logView;

    /**
     * Returns a fresh LayoutParams on each call, so every child of the FrameLayout gets its own
     * instance.
     */
    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void addTab(LinearLayout tabBar, String label, String tag) {
        Button b = new Button(this);
        b.setText(label);
        b.setTag(tag);
        // The tag string, not the label, is what selectTab stores and compares.
        b.setOnClickListener(v -> selectTab(tag));
        tabButtons.add(b);
        tabBar.addView(b);
    }

    /** Main thread: show one tab's content, keep the active tab disabled. */
    private void selectTab(String tag) {
        // Stored statically so a recreated Activity reopens on the same tab.
        selectedTab = tag;
        if (TAB_EVNONIA.equals(tag)) {
            uiHost.show();
        } else {
            uiHost.hide();
        }
        devicePanel.setVisibility(TAB_DEVICE.equals(tag) ? View.VISIBLE : View.GONE);
        for (Button b : tabButtons) {
            // For example, tag "device" disables Device and leaves Game and EVNONIA enabled.
            b.setEnabled(!tag.equals(b.getTag()));
        }
    }

    private void addButton(LinearLayout row, String label, String command, String phase) {
        Button b = new Button(this);
        b.setText(label);
        // Every command button starts disabled; it is enabled through commandButtons once Node is
        // ready.
        b.setEnabled(false);
        b.setOnClickListener(v -> runCommand(command, phase));
        commandButtons.add(b);
        row.addView(b);
    }

    /** The recovery panel's Retry: re-send the licensing key off-thread. */
    private void retryLicensingInit() {
        if (core == null) return;
        // Sent on a thread named licensing-init, keeping the main thread free while the key goes
        // to Node.
        new Thread(() -> core.node().sendLicensingKey(false), "licensing-init").start();
    }

    /**
     * The single outgoing path used by the page host, the recovery panel, the runtime panel and
     * log sharing; it does nothing before core is set.
     */
    private void sendToNode(JSONObject message) {
        if (core == null) return;
        core.node().send(message);
    }

    /** Mirrors the log ring into the log view and scrolls to the end. */
    private static void showLog() {
        MainActivity activity = current;
        if (activity == null || activity.logView == null) return;
        // The whole snapshot replaces the text each time rather than appending only new rows.
        activity.logView.setText(activity.core.logSnapshot());
        // Posted so the scroll happens after the view has been laid out with the new text.
        activity.logScroll.post(() -> activity.logScroll.fullScroll(ScrollView.FOCUS_DOWN));
    }
}
