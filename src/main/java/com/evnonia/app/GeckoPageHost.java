package com.evnonia.app;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;

/**
 * Owns the GeckoView page and implements the bridge commands the host sends in.
 * Every command gets exactly one reply: success with its result, or failure with
 * a stable code.
 *
 * Input commands run on a dedicated single-thread executor, never the main
 * thread, because some of them sleep (a key hold, the steps of a drag). Each
 * input command gets an absolute deadline up front, and every main-thread step
 * and wait is clipped to that deadline through MainThreadGate. The executor
 * handles one command at a time, so two input commands never dispatch
 * interleaved events.
 *
 * Input runs in one of three modes depending on whether the app is visible:
 *  - app visible: the page is attached to the view on screen and touch goes
 *    through the view's own dispatcher.
 *  - app hidden, background mode on: an offscreen GeckoDisplay keeps the page
 *    painting, so touch is dispatched to the session's pan-zoom controller.
 *    A frame is proven before hidden input goes in; without that proof the
 *    input is refused.
 *  - app hidden, background mode off: the page is inactive and input is
 *    refused with a stable code.
 *
 * Crashes and killed content processes are reported and mark the background
 * paint as unproven.
 *
 * The port and the pending-eval set are only handled under portLock. Evals
 * still pending when a port goes away or a new port says hello are failed with
 * "bridge-gone", so every request id still gets its one reply.
 */
final class GeckoPageHost {
    static final String EXTENSION_ID = "evnonia-page@evnonia.local";
    static final String EXTENSION_URI = "resource://android/assets/evnonia_page/";
    // Native messages from the page extension are scoped with this name.
    static final String NATIVE_APP = "evnonia";

    /** Receives the events and replies meant for the host. */
    interface Sink {
        void send(JSONObject message);
    }

    /** Told when background readiness changes, with a short summary string. */
    interface BackgroundListener {
        void onBackgroundChanged(String summary);
    }

    private final EvnoniaCore.Logger log;
    private final BooleanSupplier screenInteractive;
    private final GeckoSession session;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs input commands in arrival order, one at a time.
     */
    private final ExecutorService input = Executors.newSingleThreadExecutor(r -> new Thread(r, "evnonia-input"));
    private final Random random = new Random();
    /** Background readiness + idle state. */
    final BackgroundState background = new BackgroundState();
    /** Hidden-mode display. Main thread only. */
    private final OffscreenDisplay offscreen = new OffscreenDisplay();

    private volatile GeckoView view;
    private volatile WebExtension extension;
    private volatile Sink sink;
    private volatile BackgroundListener backgroundListener;
    /** Most recent touch position in view coords, so a cancel can be sent there. */
    private volatile float lastTouchX, lastTouchY;
    /** Code of the most recent page load error, cleared when a page starts. */
    private volatile String pendingLoadError;

    // Passed as downTime to continue the open gesture.
    private static final long CURRENT_GESTURE = -2L;
    /**
     * -1 cannot be confused with 0, which means no proof was needed, or with a real uptime.
     */
    private static final long PROOF_REFUSED = -1L;
    /** Deadline budgets, per command kind. */
    static final long IDLE_BUDGET_MS = 3_000;
    static final long RESUME_BUDGET_MS = 12_000;
    static final long INPUT_BUDGET_MS = 7_000;

    // downTime of the open touch gesture; -1 = none open.
    private volatile long touchDownTime = -1L;

    /**
     * Every new port gets the delegate, but only a hello makes it the current port.
     */
    private final WebExtension.MessageDelegate messageDelegate = new WebExtension.MessageDelegate() {
        @Override
        public void onConnect(WebExtension.Port newPort) {
            newPort.setDelegate(portDelegate);
        }
    };

    private WebExtension.Port port;
    // Ids of eval commands waiting for an answer on the current port. Guarded by portLock.
    private final Object portLock = new Object();
    private final Set<Integer> pendingEvals = new HashSet<>();
    // runs blocks on the main thread within a deadline
    private final MainThreadGate gate = new MainThreadGate(main::post);

    private final WebExtension.PortDelegate portDelegate = new WebExtension.PortDelegate() {
        @Override
        public void onPortMessage(Object message, WebExtension.Port from) {
            // Messages that are not JSON objects are ignored.
            if (!(message instanceof JSONObject)) {
                return;
            }
            JSONObject json = (JSONObject) message;
            if (json.optBoolean("hello")) {
                // a Hello makes this port the current one. Whatever was in flight
                // on the port it replaces can never be answered now, so fail it at
                // once instead of leaving the host waiting.
                Set<Integer> lost;
                synchronized (portLock) {
                    port = from;
                    // Copy and clear under the lock, then reply outside it, so the sink is never
                    // called while portLock is held.
                    lost = new HashSet<>(pendingEvals);
                    pendingEvals.clear();
                }
                for (int id : lost) {
                    reply(BridgeProtocol.failure(id, "Execution context was destroyed by a navigation", "bridge-gone"));
                }
                emit(BridgeProtocol.put(BridgeProtocol.event("domcontentloaded"), "url", json.optString("url")));
                return;
            }
            int id = json.optInt("id", -1);
            synchronized (portLock) {
                // An answer counts only when it comes from the current port and its id is still
                // pending. The remove makes a second answer for the same id, or a late answer from
                // a replaced port, fall through here, so each id gets at most one reply.
                if (from != port || !pendingEvals.remove(id)) {
                    return;
                }
            }
            JSONObject result = BridgeProtocol.ok(id);
            BridgeProtocol.put(result, "json", json.optString("json"));
            BridgeProtocol.put(result, "world", json.optString("world"));
            // worldNote is added only when it is present and not JSON null.
            if (!json.isNull("worldNote") && json.has("worldNote")) {
                BridgeProtocol.put(result, "worldNote", json.optString("worldNote"));
            }
            reply(result);
        }

        @Override
        public void onDisconnect(WebExtension.Port gone) {
            // Stays null when a port that was already replaced disconnects. Then no reply and no
            // event are sent.
            Set<Integer> lost = null;
            synchronized (portLock) {
                if (port == gone) {
                    port = null;
                    lost = new HashSet<>(pendingEvals);
                    pendingEvals.clear();
                }
            }
            if (lost == null) {
                return;
            }
            for (int id : lost) {
                reply(BridgeProtocol.failure(id, "Execution context was destroyed by a navigation", "bridge-gone"));
            }
            emit(BridgeProtocol.put(BridgeProtocol.event("bridge"), "connected", false));
        }
    };

    GeckoPageHost(GeckoRuntime runtime, EvnoniaCore.Logger log,
                  BooleanSupplier screenInteractive) {
        this.log = log;
        this.screenInteractive = screenInteractive;
        session = new GeckoSession(new GeckoSessionSettings.Builder()
                .userAgentMode(GeckoSessionSettings.USER_AGENT_MODE_DESKTOP)
                .viewportMode(GeckoSessionSettings.VIEWPORT_MODE_DESKTOP)
                .build());

        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStart(GeckoSession s, String url) {
                // This keeps an error from an earlier load from labelling this load's stop.
                pendingLoadError = null; // a fresh start owes a fresh error
                emit(BridgeProtocol.put(BridgeProtocol.event("pagestart"), "url", url));
            }

            @Override
            public void onPageStop(GeckoSession s, boolean success) {
                JSONObject event = BridgeProtocol.put(BridgeProtocol.event("load"), "success", success);
                if (!success) {
                    // an aborted or failed load names a reason, never a bare false
                    BridgeProtocol.put(event, "code", LoadErrorDetail.stopCode(pendingLoadError));
                }
                emit(event);
            }
        });

        session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession s,
                                                          LoadRequest request) {
                emit(BridgeProtocol.put(BridgeProtocol.event("request"), "url", request.uri));
                return null; // allow
            }

            @Override
            public void onLocationChange(GeckoSession s, String url,
                                         List<GeckoSession.PermissionDelegate.ContentPermission> perms,
                                         Boolean hasUserGesture) {
                emit(BridgeProtocol.put(BridgeProtocol.event("location"), "url", url == null ? "" : url));
            }

            @Override
            public GeckoResult<String> onLoadError(GeckoSession s, String uri, WebRequestError error) {
                // Stored so that onPageStop can name the reason for a failed stop.
                String detail = LoadErrorDetail.errorCode(error.category, error.code);
                pendingLoadError = detail;
                log.add("PAGE", "load error " + detail);
                JSONObject event = BridgeProtocol.put(BridgeProtocol.event("requestfailed"), "url", uri == null ? "" : uri);
                BridgeProtocol.put(event, "category", LoadErrorDetail.category(error.category));
                emit(BridgeProtocol.put(event, "code", detail));
                return null;
            }
        });

        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onCrash(GeckoSession s) {
                log.add("PAGE", "content process crashed");
                background.invalidatePaint("content process crashed");
                emit(BridgeProtocol.put(BridgeProtocol.event("crash"), "code", "content-crashed"));
            }

            @Override
            public void onKill(GeckoSession s) {
                log.add("PAGE", "content process killed");
                background.invalidatePaint("content process killed");
                emit(BridgeProtocol.put(BridgeProtocol.event("crash"), "code", "content-killed"));
            }

            @Override
            public void onPaintStatusReset(GeckoSession s) {
                background.invalidatePaint("paint status reset");
            }
        });

        session.open(runtime);

        runtime.getWebExtensionController()
                .ensureBuiltIn(EXTENSION_URI, EXTENSION_ID)
                .accept(installed -> main.post(() -> {
                    session.getWebExtensionController().setMessageDelegate(installed, messageDelegate, NATIVE_APP);
                    installed.setMessageDelegate(messageDelegate, NATIVE_APP);
                    // Set last, so openProbe sees the extension only once both delegates are in
                    // place.
                    extension = installed;
                    log.add("PAGE", "page bridge extension ready");
                }), error -> log.add("PAGE", "page bridge extension failed: " + error));
    }

    void setSink(Sink value) {
        sink = value;
    }

    void setBackgroundListener(BackgroundListener listener) {
        backgroundListener = listener;
    }

    /** Records the on-screen view's size so the offscreen display can be sized from it. */
    private final View.OnLayoutChangeListener sizeRecorder =
            (v, l, t, r, b, ol, ot, or, ob) -> background.recordViewSize(r - l, b - t);

    /**
     * Binds the page to a GeckoView. Called on the main thread. Exactly one view
     * holds the page session at a time: a new view while another is attached
     * releases the old one first.
     */
    void attachView(GeckoView geckoView) {
        // The offscreen display is released before the same-view check, so it is released even
        // when the view is unchanged.
        if (offscreen.isAttached()) {
            // back in the foreground: release the hidden display first
            releaseOffscreen();
        }
        GeckoView previous = view;
        // Binding the same view again would release and reset its session, so this returns
        // instead.
        if (previous == geckoView) {
            return;
        }
        if (previous != null) {
            previous.removeOnLayoutChangeListener(sizeRecorder);
            // The old view gives up the session before the new one takes it.
            previous.releaseSession();
        }
        geckoView.addOnLayoutChangeListener(sizeRecorder);
        view = geckoView;
        geckoView.setSession(session);
    }

    void detachView(GeckoView geckoView) {
        // The layout listener is removed even when this view no longer holds the session.
        geckoView.removeOnLayoutChangeListener(sizeRecorder);
        if (view == geckoView) {
            geckoView.releaseSession();
            view = null;
        }
    }

    // ---- app visibility -----------------------------------------------

    /**
     * The app came to the foreground with `newView`. Releases the offscreen
     * hidden display (if any) and binds the page to the visible view. Reports
     * the change when the page was hidden before.
     */
    void becameVisible(GeckoView newView) {
        // Read before attachView and setVisible change it.
        boolean wasHiddenOrResting = !background.isVisible();
        boolean hadDisplay = offscreen.isAttached();
        attachView(newView);          // also releases the offscreen display
        background.setVisible(true);
        // The session may have been paused by becameHidden or by an idle.
        session.setActive(true);
        if (wasHiddenOrResting) {
            bgLog("display", "app visible; "
                    + (hadDisplay ? "offscreen display released, " : "")
                    + "page on the visible view");
            notifyBackground();
        }
    }

    /**
     * The app went to the background. Keeps the session active only if background
     * mode is on; otherwise the page is paused.
     */
    void becameHidden() {
        background.setVisible(false);
        if (background.isKeepAlive()) {
            enterOffscreen();
        } else {
            session.setActive(false);
            bgLog("display", "app hidden; background mode off, page paused until the app is visible");
            notifyBackground();
        }
    }

    /**
     * Turns background mode on or off. While hidden, turning it on attaches the
     * offscreen display and turning it off releases it and pauses the page.
     */
    void setKeepAlive(boolean enabled) {
        // While visible, only the flag changes, and the state is still reported.
        background.setKeepAlive(enabled);
        if (!background.isVisible()) {
            if (enabled) {
                enterOffscreen();
                return;
            } else {
                releaseOffscreen();
                session.setActive(false);
                bgLog("display", "background mode off; offscreen display released, page paused until the app is visible"
                );
            }
        }
        notifyBackground();
    }

    /** Moves the page to an offscreen display sized from the view. */
    private void enterOffscreen() {
        GeckoView current = view;
        // The size is taken from the view before the view is released, since the release leaves no
        // view to measure. It is null when no size is known.
        int[] size = background.offscreenSizeFor(current == null ? 0 : current.getWidth(),
                current == null ? 0 : current.getHeight());
        // Unbind the visible view before the session drives the offscreen display.
        if (current != null) {
            current.removeOnLayoutChangeListener(sizeRecorder);
            current.releaseSession();
            view = null;
        }
        // The session stays active even when no display can be attached. Hidden input is refused
        // without a proven frame anyway.
        session.setActive(true);
        if (size == null) {
            bgLog("display", "NOT attached: no known page size; hidden input is refused");
            notifyBackground();
            return;
        }
        try {
            offscreen.attach(session, size[0], size[1]);
            background.displayAttached(size[0], size[1], offscreen.surfaceKind());
            bgLog("display", "app hidden; session kept active; offscreen display attached " + size[0] + "x" + size[1]
                    + " (" + offscreen.surfaceKind() + ")");
            probePaintAsync();
        } catch (RuntimeException exception) {
            releaseOffscreen();
            bgLog("display", "offscreen display FAILED: " + exception.getClass().getSimpleName()
                    + "; hidden input is refused");
        }
        notifyBackground();
    }

    /** Releases the hidden display, if present. Main thread. */
    private void releaseOffscreen() {
        try {
            offscreen.release(session);
        } finally {
            background.displayReleased();
        }
    }

    /**
     * Schedules a non-blocking pixel capture from the offscreen display and
     * records the result as a paint sample.
     */
    private void probePaintAsync() {
        GeckoDisplay display = offscreen.display();
        if (display == null) {
            return;
        }
        try {
            display.capturePixels().accept(bitmap ->
                    bgLog("paint", "offscreen frame " + recordPaint(display, bitmap, "after attach")
                            + " after attach"), throwable ->
                    {
                        String detail = "failed: "
                                + (throwable == null ? "unknown" : throwable.getClass().getSimpleName());
                        background.paintFailed(detail);
                        bgLog("paint", "offscreen frame NOT verified after attach: " + detail);
                    });
        } catch (RuntimeException ex) {
            background.paintFailed("failed: " + ex.getClass().getSimpleName());
        }
    }

    /** Interprets one capture result and records it as a paint sample; returns the label. */
    private String recordPaint(GeckoDisplay probed, Bitmap bitmap, String when) {
        String label;
        if (bitmap == null) {
            label = "empty";
        } else if (probed != offscreen.display()) {
            label = "display replaced"; // capture from a superseded display is not proof
        } else if (background.isIdle()) {
            label = "page idle"; // a sample taken across an idle is not proof either
        } else {
            label = "ok " + bitmap.getWidth() + "x" + bitmap.getHeight();
        }
        if (bitmap != null) {
            // Only the width and height are used, so the bitmap is recycled on every path.
            bitmap.recycle();
        }
        // Only an "ok" label counts as proof. Every other label records a failure.
        if (label.startsWith("ok")) {
            background.paintProven(SystemClock.uptimeMillis(), label + " " + when);
        } else {
            background.paintFailed(label + " " + when);
        }
        return label;
    }

    /** One background diagnostic log line. */
    private void bgLog(String sub, String message) {
        log.add("BG:", sub + " | " + message);
    }

    /** Tells the listener and the host that background state changed. */
    private void notifyBackground() {
        emit(BridgeProtocol.put(BridgeProtocol.event("background"), "state", backgroundJson()));
        BackgroundListener listener = backgroundListener;
        if (listener != null) {
            listener.onBackgroundChanged(background.summary());
        }
    }

    /** The host-facing background state. */
    private JSONObject backgroundJson() {
        return background.toJson(SystemClock.uptimeMillis(), interactive());
    }

    /** Reads the system's interactive state; false when it cannot be read. */
    private boolean interactive() {
        // A supplier that throws reads as not interactive.
        try {
            return screenInteractive.getAsBoolean();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private void emit(JSONObject message) {
        // The sink is read once. With no sink set, events and replies are dropped.
        Sink current = sink;
        if (current != null) {
            current.send(message);
        }
    }

    private void reply(JSONObject message) {
        emit(message);
    }

    /** Dispatches one command from the host. */
    void handle(BridgeProtocol.Request request) {
        switch (request.cmd) {
            case "eval":
                evaluate(request);
                break;
            case "navigate":
                navigate(request.id, request.body.optString("url"));
                break;
            case "reload":
                // The ok means the reload was queued, not that it finished. navigate and
                // open-probe reply the same way.
                main.post(session::reload);
                reply(BridgeProtocol.ok(request.id));
                break;
            case "open-probe":
                openProbe(request.id);
                break;
            case "bg-state":
                reply(BridgeProtocol.put(BridgeProtocol.ok(request.id), "state", backgroundJson()));
                break;
            case "bg-idle": {
                // The deadline is fixed when the command arrives, so time spent queued behind
                // earlier input counts against the budget.
                long deadline = MainThreadGate.deadlineAfter(IDLE_BUDGET_MS);
                input.execute(() -> idle(request.id, deadline));
                break;
            }
            case "bg-resume": {
                long deadline = MainThreadGate.deadlineAfter(RESUME_BUDGET_MS);
                input.execute(() -> resume(request.id, deadline));
                break;
            }
            default: {
                // the deadline grows with the requested hold
                long holdMs = Math.max(0, request.body.optLong("holdMs", 0));
                long deadline = MainThreadGate.deadlineAfter(INPUT_BUDGET_MS + holdMs);
                input.execute(() -> runInput(request, deadline));
                break;
            }
        }
    }

    private void evaluate(BridgeProtocol.Request request) {
        WebExtension.Port target;
        synchronized (portLock) {
            target = port;
            if (target != null) {
                // The id is recorded in the same locked step that reads the port. A hello or
                // disconnect that lands afterwards fails it with bridge-gone, and an answer can
                // never arrive before its id is pending.
                pendingEvals.add(request.id);
            }
        }
        if (target == null) {
            reply(BridgeProtocol.failure(request.id, "no page bridge connected", "bridge-unavailable"));
            return;
        }
        JSONObject message = BridgeProtocol.put(new JSONObject(), "id", request.id);
        BridgeProtocol.put(message, "spec", request.body.optJSONObject("spec"));

        // The message is posted on the main thread. The answer arrives through onPortMessage.
        main.post(() -> target.postMessage(message));
    }

    private void navigate(int id, String url) {
        // Only https URLs are loaded. Anything else fails with navigate-refused.
        if (!BridgeProtocol.isHttpsUrl(url)) {
            reply(BridgeProtocol.failure(id, "navigate needs an https URL", "navigate-refused"));
            return;
        }
        log.add("PAGE", "navigate " + BridgeProtocol.safeUrl(url));
        main.post(() -> session.loadUri(url));
        reply(BridgeProtocol.ok(id));
    }

    private void openProbe(int id) {
        WebExtension ready = extension;
        if (ready == null || ready.metaData == null) {
            reply(BridgeProtocol.failure(id, "page bridge extension not installed yet", "bridge-unavailable"));
            return;
        }
        String base = ready.metaData.baseUrl;
        // This adds the slash only when it is missing. A base of "…/x" gives "…/x/probe.html".
        String probeUrl = (base.endsWith("/") ? base : base + "/") + "probe.html";
        main.post(() -> session.loadUri(probeUrl));
        reply(BridgeProtocol.ok(id));
    }

    /**
     * Pauses rendering of the hidden page. The decision and the session call
     * happen together in one main-thread block, so a gesture that is open at
     * that moment refuses the pause instead of having the page paused under it.
     */
    private void idle(int id, long deadline) {
        AtomicReference<BackgroundState.IdleDecision> result = new AtomicReference<>();
        try {
            gate.run(() -> {
                BackgroundState.IdleDecision decision =
                        background.idleDecision(touchDownTime >= 0);
                if (decision == BackgroundState.IdleDecision.APPLY) {
                    session.setActive(false);
                    background.setIdle(true);
                    bgLog("idle", "page paused (session inactive, offscreen display kept)");
                    notifyBackground();
                }
                result.set(decision);
            }, deadline);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            reply(BridgeProtocol.failure(id, "idle interrupted", "input-refused"));
            return;
        } catch (RuntimeException ex) {
            reply(BridgeProtocol.failure(id, "idle failed: " + ex.getMessage(), "input-refused"));
            return;
        }
        switch (result.get()) {
            case REFUSE_GESTURE_OPEN:
                reply(BridgeProtocol.failure(id, BackgroundState.message(BackgroundState.GESTURE_OPEN),
                        BackgroundState.GESTURE_OPEN));
                break;
            case APPLY:
            case ALREADY_IDLE:
                // A page that was already idle reports applied true as well.
                reply(withState(BridgeProtocol.put(BridgeProtocol.ok(id), "applied", true)));
                break;
            // Covers the remaining skip decisions: page visible, or background mode off.
            default: {
                JSONObject skipped = BridgeProtocol.put(BridgeProtocol.ok(id), "applied", false);
                BridgeProtocol.put(skipped, "reason", result.get() == BackgroundState.IdleDecision.SKIP_VISIBLE
                        ? "page-visible" : "background-off");
                reply(withState(skipped));
                break;
            }
        }
    }

    /**
     * Reactivates the session and proves a frame exists before resolving. The
     * re-activation happens only after all resume refusals, so a refused resume
     * leaves the page exactly as it was. The paint is probed up to three times,
     * a second apart, within the same deadline; only persistent failure is
     * refused.
     */
    private void resume(int id, long deadline) {
        long startedAt = SystemClock.uptimeMillis();
        String detail = "not probed";
        try {
            AtomicReference<BackgroundState.ResumeDecision> decision = new AtomicReference<>();
            gate.run(() -> {
                BackgroundState.ResumeDecision result = background.resumeDecision();
                if (result == BackgroundState.ResumeDecision.PROBE) {
                    // The idle flag is cleared in the same main-thread block as the activation, so
                    // the state and the session never disagree while the probe runs.
                    session.setActive(true);
                    background.setIdle(false);
                }
                decision.set(result);
            }, deadline);
            switch (decision.get()) {
                case SKIP_VISIBLE:
                    reply(withState(BridgeProtocol.put(
                            BridgeProtocol.put(BridgeProtocol.ok(id), "applied", false), "reason", "page-visible")));
                    return;
                case REFUSE_BACKGROUND_OFF:
                    reply(BridgeProtocol.failure(id, BackgroundState.message(BackgroundState.BACKGROUND_OFF),
                            BackgroundState.BACKGROUND_OFF));
                    return;
                case REFUSE_DISPLAY_MISSING:
                    reply(BridgeProtocol.failure(id, BackgroundState.message(BackgroundState.DISPLAY_MISSING),
                            BackgroundState.DISPLAY_MISSING));
                    return;
                default:
                    for (int attempt = 1; attempt <= BackgroundState.RESUME_PROBE_ATTEMPTS; attempt++) {
                        // Recomputed from what is left of the deadline before every attempt.
                        // probeTimeout returning 0 or less ends the attempts early.
                        long timeout = BackgroundState.probeTimeout(TimeUnit.NANOSECONDS.toMillis(
                                MainThreadGate.remainingNanos(deadline)));
                        if (timeout <= 0) {
                            break; // the resume budget is spent
                        }
                        detail = capturePaint(timeout, deadline, "at resume attempt " + attempt);
                        if (detail.startsWith("ok")) {
                            bgLog("resume", "ok | page active, offscreen paint proven in "
                                    + BackgroundState.seconds(SystemClock.uptimeMillis() - startedAt));
                            // Posted so that notifyBackground runs on the main thread, as it does
                            // from idle.
                            main.post(this::notifyBackground);
                            JSONObject result = BridgeProtocol.put(BridgeProtocol.ok(id), "applied", true);
                            // paintMs is the time from the resume's start to the proof,
                            // measured on the input thread; it is not a render duration.
                            reply(withState(BridgeProtocol.put(result, "paintMs",
                                    SystemClock.uptimeMillis() - startedAt)));
                            return;
                        }
                        if (attempt < BackgroundState.RESUME_PROBE_ATTEMPTS) {
                            // There is no sleep after the third attempt, so the worst case is
                            // three captures plus two one-second pauses, all inside the 12 s
                            // budget.
                            MainThreadGate.sleepWithin(BackgroundState.RESUME_PROBE_PAUSE_MS, deadline);
                        }
                    }
                    // Every attempt failed or time ran out. Control falls through to the failure
                    // reply below.
                    break;
            }
        } catch (MainThreadGate.DeadlinePassed passed) {
            detail = detail + "; resume deadline passed";
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            detail = detail + "; interrupted";
        } catch (RuntimeException unsupported) {
            detail = detail + "; " + unsupported.getClass().getSimpleName();
        }
        // Input stays refused because the paint was never proven.
        bgLog("resume", "FAILED | offscreen paint not proven (" + detail + ") after "
                + BackgroundState.seconds(SystemClock.uptimeMillis() - startedAt)
                + "; hidden input stays refused, the next resume tries again");
        reply(BridgeProtocol.failure(id, BackgroundState.message(BackgroundState.RESUME_FAILED)
                + " (" + detail + ")", BackgroundState.RESUME_FAILED));
    }

    /** Adds the current background state to a reply. */
    private JSONObject withState(JSONObject message) {
        return BridgeProtocol.put(message, "state", backgroundJson());
    }

    private void runInput(BridgeProtocol.Request request, long deadline) {
        try {
            String refusal;
            switch (request.cmd) {
                case "touch":
                    refusal = touch(request.body, deadline);
                    break;
                case "scroll":
                    refusal = scroll(request.body, deadline);
                    break;
                case "key":
                    refusal = key(request.body, deadline);
                    break;
                case "text":
                    refusal = text(request.body.optString("text"), deadline);
                    break;
                default:
                    refusal = "unknown input command";
                    break;
            }
            // Only touch and scroll can leave a pointer open. touchDownTime is volatile, so this
            // input-thread read sees the last main-thread write.
            if (refusal != null && ("touch".equals(request.cmd) || "scroll".equals(request.cmd))
                    && touchDownTime >= 0) {
                // if a gesture was open when this command was refused, close it.
                // Otherwise Gecko keeps tracking the contact and a later `up`
                // lands in a gesture this command no longer knows about.
                abandonGesture();
            }
            if (refusal == null) {
                reply(BridgeProtocol.ok(request.id));
            } else if (BackgroundState.isRefusalCode(refusal)) {
                // every named refusal carries its stable code
                reply(BridgeProtocol.failure(request.id, BackgroundState.message(refusal), refusal));
            } else {
                reply(BridgeProtocol.failure(request.id, refusal, "input-refused"));
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            // Abandoned for every command kind. closeGesture does nothing when no gesture is open.
            abandonGesture();
            reply(BridgeProtocol.failure(request.id, "input interrupted", "input-refused"));
        } catch (RuntimeException ex) {
            abandonGesture();
            reply(BridgeProtocol.failure(request.id, "input failed: " + ex.getMessage(), "input-refused"));
        }
    }

    /** Posts a close to the main thread without waiting for it. */
    private void abandonGesture() {
        // Posted without waiting, because the error paths that call this may already be past their
        // deadline.
        main.post(this::closeGesture);
    }

    /**
     * Closes whatever gesture is open with a cancel. Main thread only. Safe to
     * call when none is open: it does nothing, so callers need not check first.
     */
    private void closeGesture() {
        long downTime = touchDownTime;
        if (downTime < 0) {
            return;
        }
        // Cleared before the cancel is built and sent. The gesture counts as closed even when no
        // target receives the cancel or sendTouch throws.
        touchDownTime = -1L;
        MotionEvent cancel = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL, lastTouchX, lastTouchY, 0);
        cancel.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        sendTouch(cancel);
        cancel.recycle();
    }

    /**
     * Routes one touch event to whichever target owns the page. Main thread.
     * Returns true when something received it; false means neither a view nor
     * the offscreen display is attached.
     */
    private boolean sendTouch(MotionEvent event) {
        GeckoView current = view;
        if (current != null) {
            // An attached view takes precedence over the offscreen display.
            current.dispatchTouchEvent(event);
            return true;
        }
        if (offscreen.isAttached()) {
            session.getPanZoomController().onTouchEvent(event);
            return true;
        }
        return false;
    }

    /**
     * Proves a hidden-mode frame before input when the background state asks
     * for one. The capture waits with whatever deadline budget remains. `fresh`
     * asks for a new sample even when an earlier one would do — touch `down`
     * opens a gesture and must know the page as it is now.
     *
     * @return 0 when no proof was needed, the start time of the proof when it
     * succeeded, or -1 when the proof failed.
     */
    private long proveHiddenPaint(long deadline, boolean fresh)
            throws InterruptedException {
        if (!background.needsPaintProbe(BackgroundState.Input.TOUCH,
                SystemClock.uptimeMillis(), fresh)) {
            return 0L;
        }
        // Taken before the capture starts, so the recorded proof time is never later than the
        // frame it proves.
        long acquired = SystemClock.uptimeMillis();
        long timeout = BackgroundState.probeTimeout(TimeUnit.NANOSECONDS.toMillis(
                MainThreadGate.remainingNanos(deadline)));
        String detail = timeout > 0 ? capturePaint(timeout, deadline, "before input")
                : "no time left in the input deadline";
        if (detail.startsWith("ok")) {
            bgLog("paint", "offscreen frame " + detail + " before input");
            return acquired;
        }
        // A failed proof is written into the background state, so later inputs also see the paint
        // as unproven.
        background.paintFailed(detail + " before input");
        bgLog("paint", "offscreen frame NOT verified before input (" + detail + "); input refused");
        return PROOF_REFUSED;
    }

    /**
     * Runs one non-blocking pixel capture on the main thread and waits for it,
     * never longer than `timeoutMs`. Returns "ok WxH", "empty", "timeout",
     * "no offscreen display" or "failed: …".
     */
    private String capturePaint(long timeoutMs, long deadline, String label)
            throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> result = new AtomicReference<>("no answer");
        gate.run(() -> {
            GeckoDisplay probed = offscreen.display();
            if (probed == null) {
                result.set("no offscreen display");
                done.countDown();
                return;
            }
            try {
                probed.capturePixels().accept(bitmap -> {
                            result.set(recordPaint(probed, bitmap, label));
                            done.countDown();
                        },
                        throwable -> {
                            result.set("failed: "
                                    + (throwable == null ? "unknown" : throwable.getClass().getSimpleName()));
                            done.countDown();
                        });
            } catch (RuntimeException ex) {
                result.set("failed: " + ex.getClass().getSimpleName());
                done.countDown();
            }
        }, deadline);
        // The wait starts only after the main-thread block has run. A capture that finishes after
        // the timeout still records its sample through recordPaint, but this caller has already
        // reported "timeout".
        if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            return "timeout";
        }
        return result.get();
    }

    /** Current target area size, read on the main thread. */
    private int[] viewSize(long deadline) throws InterruptedException {
        // The size stays 0x0 when neither a view nor the offscreen display is attached, and
        // callers refuse on that.
        final int[] size = new int[2];
        gate.run(() -> {
            GeckoView current = view;
            if (current != null) {
                size[0] = current.getWidth();
                size[1] = current.getHeight();
            } else if (offscreen.isAttached()) {
                int[] display = background.displaySize();
                size[0] = display[0];
                size[1] = display[1];
            }
        }, deadline);
        return size;

    }

    /** Returns an error string, or null on success. */
    private String touch(JSONObject body, long deadline) throws InterruptedException {
        String action = body.optString("action");
        if ("cancel".equals(action)) {
            // if the deadline cuts the main-thread block short, the close is
            // still posted; closeGesture does nothing when no gesture is open.
            try {
                // A cancel always succeeds, even when no gesture is open.
                gate.run(this::closeGesture, deadline);
            } catch (MainThreadGate.DeadlinePassed passed) {
                abandonGesture();
            }
            return null;
        }
        boolean fresh = "down".equals(action);
        long proofIssued = proveHiddenPaint(deadline, fresh);
        if (proofIssued == PROOF_REFUSED) {
            return BackgroundState.PAINT_UNVERIFIED;
        }
        // only the opening step carries its proof time
        long issued = fresh ? proofIssued : 0L;
        int[] size = viewSize(deadline);
        if (size[0] <= 0 || size[1] <= 0) {
            return "browser view not attached";
        }
        float[] point = TouchMapper.toView(body.optDouble("x"), body.optDouble("y"),
                TouchMapper.visibleArea(body.optJSONObject("viewport")), size[0], size[1]);
        if (point == null) {
            return "touch point outside the visible page area";
        }
        switch (action) {
            case "down":
                // Only down starts a gesture with a new downTime. Move and up continue the open
                // one.
                return dispatchTouch(MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), point[0], point[1],
                        deadline, issued);
            case "move":
                return dispatchTouch(MotionEvent.ACTION_MOVE, CURRENT_GESTURE, point[0], point[1], deadline, issued);
            case "up":
                return dispatchTouch(MotionEvent.ACTION_UP, CURRENT_GESTURE, point[0], point[1], deadline, issued);
            default:
                return "unknown touch action";
        }
    }

    /**
     * Drags the page with eased move steps at randomized intervals, a short hold
     * at the end point and a closing cancel. Runs on the input thread so it can
     * sleep between steps; each event is dispatched on the main thread. Returns
     * an error string, or null on success.
     */
    private String scroll(JSONObject body, long deadline) throws InterruptedException {
        // a scroll is always a new gesture, so it always needs a fresh proof
        long issued = proveHiddenPaint(deadline, true);
        if (issued == PROOF_REFUSED) {
            return BackgroundState.PAINT_UNVERIFIED;
        }
        int[] size = viewSize(deadline);
        if (size[0] <= 0 || size[1] <= 0) {
            return "browser view not attached";
        }
        float[] stroke = TouchMapper.scrollDrag(body.optDouble("x"), body.optDouble("y"),
                body.optDouble("dx"), body.optDouble("dy"),
                TouchMapper.visibleArea(body.optJSONObject("viewport")), size[0], size[1]);
        if (stroke == null) {
            return "scroll anchor or drag end outside the visible page area";
        }
        // The scroll passes its own downTime instead of CURRENT_GESTURE. Its down is still refused
        // when another gesture is open.
        long downTime = SystemClock.uptimeMillis();
        String down = dispatchTouch(MotionEvent.ACTION_DOWN, downTime, stroke[0], stroke[1], deadline, issued);
        if (down != null) {
            return down;
        }
        // That is 10 to 15 move steps. Each is preceded by a 16–25 ms sleep, so 12 steps take
        // roughly 200–300 ms.
        int steps = 10 + random.nextInt(6);
        for (int step = 1; step <= steps; step++) {
            MainThreadGate.sleepWithin(16 + random.nextInt(10), deadline);
            double t = (double) step / steps;
            // ease in, ease out
            double eased = t < 0.5 ? 2.0 * t * t : 1.0 - Math.pow(-2.0 * t + 2.0, 2.0) / 2.0;
            String moved = dispatchTouch(MotionEvent.ACTION_MOVE, downTime,
                    (float) (stroke[0] + (stroke[2] - stroke[0]) * eased),
                    (float) (stroke[1] + (stroke[3] - stroke[1]) * eased), deadline, issued);
            if (moved != null) {
                // close the gesture so the pointer can never stay open
                return closeAfter(moved);
            }
        }
        // The pointer stays on the end point for four 40 ms steps, about 160 ms, before the
        // closing cancel.
        for (int index = 0; index < 4; index++) {
            MainThreadGate.sleepWithin(40L, deadline);
            String held = dispatchTouch(MotionEvent.ACTION_MOVE, downTime, stroke[2], stroke[3], deadline, issued);
            if (held != null) {
                return closeAfter(held);
            }
        }
        // The drag ends with CANCEL, not UP. dispatchTouch clears touchDownTime for either.
        String end = dispatchTouch(MotionEvent.ACTION_CANCEL, downTime, stroke[2], stroke[3], deadline, issued);
        return end == null ? null : closeAfter(end);
    }

    /** Closes a gesture after an error, returning the error unchanged. */
    private String closeAfter(String error) {
        abandonGesture();
        return error;
    }

    /**
     * Dispatches one touch event on the main thread. Returns an error string, or
     * null on success.
     *
     * `CURRENT_GESTURE` as downTime continues the open gesture, which is what
     * `move` and `up` mean. The open gesture is looked up when the event runs,
     * not when it is queued, so a cancel queued ahead of it is respected. A
     * cancel is not checked against the background input block.
     */
    private String dispatchTouch(int action, long requestedDownTime, float x, float y,
                                 long deadline, long issued) throws InterruptedException {
        // This message stands when no target takes the event.
        AtomicReference<String> outcome = new AtomicReference<>("browser view not attached");
        gate.run(() -> {
            // Read inside the main-thread block, so a close queued ahead of this event is already
            // visible here.
            long open = touchDownTime;
            if (action == MotionEvent.ACTION_DOWN) {
                if (open >= 0) {
                    outcome.set("a touch is already down");
                    return;
                }
            } else if (requestedDownTime == CURRENT_GESTURE) {
                if (open < 0) {
                    outcome.set("no touch is down");
                    return;
                }
            }
            long downTime = requestedDownTime == CURRENT_GESTURE ? open : requestedDownTime;
            // CANCEL skips the background block, so an open gesture can always be closed, even
            // after input became refused.
            if (action != MotionEvent.ACTION_CANCEL) {
                String refusal = background.inputBlock(
                        BackgroundState.Input.TOUCH, SystemClock.uptimeMillis(), issued);
                if (refusal != null) {
                    outcome.set(refusal);
                    return;
                }
            }
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    action, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            boolean dispatched = sendTouch(event);
            event.recycle();
            // Nothing received the event, so the position and gesture state stay as they were and
            // the default outcome is returned.
            if (!dispatched) {
                return;
            }
            lastTouchX = x;
            lastTouchY = y;
            if (action == MotionEvent.ACTION_DOWN) {
                touchDownTime = downTime;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchDownTime = -1L;
            }
            outcome.set(null);
        }, deadline);
        return outcome.get();
    }

    private String key(JSONObject body, long deadline) throws InterruptedException {
        KeyMapper.Key mapped = KeyMapper.map(body.optString("key"), BridgeProtocol.modifiers(body));
        if (mapped == null) {
            return "unsupported key";
        }
        // one downTime per model action, matching a physical key event pair.
        long downTime = SystemClock.uptimeMillis();
        String down = dispatchKey(new KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, mapped.keyCode,
                0, mapped.metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0), deadline);
        if (down != null) {
            return down;
        }
        long holdMs = Math.max(0, body.optLong("holdMs", 0));
        if (holdMs > 0) {
            // The hold is cut short by the deadline, which already includes holdMs.
            MainThreadGate.sleepWithin(holdMs, deadline);
        }
        return dispatchKey(new KeyEvent(downTime, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, mapped.keyCode,
                0, mapped.metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0), deadline);
    }

    private String text(String text, long deadline) throws InterruptedException {
        // Route through the same key pipeline as real typing. Text the virtual
        // key map cannot produce goes in as one multiple-key event instead.
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (events != null && events.length > 0) {
            for (KeyEvent event : events) {
                // Events stop at the first error, so characters already sent stay typed.
                String error = dispatchKey(event, deadline);
                if (error != null) {
                    return error;
                }
            }
            return null;
        }
        AtomicReference<String> outcome = new AtomicReference<>("browser view not attached");
        gate.run(() -> {
            // the background refusal is checked before the view check
            String refusal = background.inputBlock(BackgroundState.Input.KEYBOARD, SystemClock.uptimeMillis());
            if (refusal != null) {
                outcome.set(refusal);
                return;
            }
            // Key input needs a visible view. In hidden mode, if no background refusal applies,
            // this returns "browser view not attached".
            if (view == null) {
                return;
            }
            // This constructor builds an ACTION_MULTIPLE event that carries the whole string.
            KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
            session.getTextInput().onKeyMultiple(KeyEvent.KEYCODE_UNKNOWN,
                    1, event);
            outcome.set(null);
        }, deadline);
        return outcome.get();
    }

    /** Routes one key event to the session's text input on the main thread. */
    private String dispatchKey(KeyEvent event, long deadline) throws InterruptedException {
        AtomicReference<String> outcome = new AtomicReference<>("browser view not attached");
        gate.run(() -> {
            String refusal = background.inputBlock(BackgroundState.Input.KEYBOARD, SystemClock.uptimeMillis());
            if (refusal != null) {
                outcome.set(refusal);
                return;
            }
            if (view == null) {
                return;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                session.getTextInput().onKeyDown(event.getKeyCode(), event);
            } else {
                session.getTextInput().onKeyUp(event.getKeyCode(), event);
            }
            outcome.set(null);
        }, deadline);
        return outcome.get();
    }
}
