package com.evnonia.app;

import java.util.Locale;

import org.json.JSONObject;

// State of the background page runtime: visibility, keep-alive, idle state,
// the offscreen display and the latest paint proof, plus the pure decisions
// (input gating, idle and resume) derived from them.
final class BackgroundState {
  // Refusal codes: the bg- prefix marks state refusals.
  static final String PAGE_HIDDEN = "bg-page-hidden";
  static final String KEYBOARD_HIDDEN = "bg-keyboard-hidden";
  static final String DISPLAY_MISSING = "bg-display-missing";
  static final String PAGE_IDLE = "bg-page-idle";
  static final String PAINT_UNVERIFIED = "bg-paint-unverified";
  static final String GESTURE_OPEN = "bg-gesture-open";
  static final String BACKGROUND_OFF = "bg-background-off";
  static final String RESUME_FAILED = "bg-resume-failed";

  static final long PAINT_PROBE_TIMEOUT_MS = 3000;
  // How long an offscreen paint proof stays fresh.
  static final long PAINT_PROOF_MAX_AGE_MS = 20_000;
  static final int RESUME_PROBE_ATTEMPTS = 3;
  static final long RESUME_PROBE_PAUSE_MS = 1000;
  // Probe-wait budget: the probe wait keeps a margin before the caller's
  // deadline and is dropped when less than the floor remains.
  static final long PAINT_PROBE_MIN_MS = 250;
  static final long PAINT_PROBE_MARGIN_MS = 500;
  /**
   * proofSince value that accepts any proof still inside the freshness window.
   */
  static final long ANY_RECENT_PROOF = 0;
  /**
   * proofSince value no real timestamp reaches, so every existing proof is refused and a new probe
   * is needed.
   */
  static final long FRESH_PROOF_REQUIRED = Long.MAX_VALUE;

  private boolean visible = false;
  private boolean keepAlive = false;
  private boolean displayAttached = false;
  private int displayWidth = 0;
  private int displayHeight = 0;
  private String surfaceKind = "";
  private boolean idle = false;
  /**
   * 0 means no proof; every invalidation resets it to 0.
   */
  private long paintProvenAt = 0;
  private String lastPaint = "not probed";
  private int lastWidth = 0;
  private int lastHeight = 0;

  // Offscreen sizing: the live view size, else the last recorded one, else
  // null. A zero-size view is never a candidate and is never recorded.
  static int[] offscreenSize(int viewWidth, int viewHeight, int lastWidth, int lastHeight) {
    // A 0x0 view with a recorded 1080x2340 gives 1080x2340. With nothing recorded it gives null.
    if (viewWidth > 0 && viewHeight > 0) {
      return new int[] {viewWidth, viewHeight};
    }
    if (lastWidth > 0 && lastHeight > 0) {
      return new int[] {lastWidth, lastHeight};
    }
    return null;
  }

  // Remember the last real view size for later off-screen attaches.
  synchronized void recordViewSize(int width, int height) {
    if (width > 0 && height > 0) {
      // Zero sizes are ignored so a collapsed view does not wipe the fallback size.
      lastWidth = width;
      lastHeight = height;
    }
  }

  // Off-screen attach/resume sizing from the current or last recorded view
  // size; null when neither is known.
  synchronized int[] offscreenSizeFor(int viewWidth, int viewHeight) {
    return offscreenSize(viewWidth, viewHeight, lastWidth, lastHeight);
  }

  enum Input {
    TOUCH,
    KEYBOARD
  }

  enum IdleDecision {
    APPLY,
    ALREADY_IDLE,
    SKIP_VISIBLE,
    SKIP_BACKGROUND_OFF,
    // A touch is still down: idling now would abort the open gesture.
    REFUSE_GESTURE_OPEN
  }

  enum ResumeDecision {
    PROBE,
    SKIP_VISIBLE,
    REFUSE_BACKGROUND_OFF,
    REFUSE_DISPLAY_MISSING
  }

  // Refusal codes start with "bg-"; message() turns them into readable text.
  static boolean isRefusalCode(String code) {
    return code != null && code.startsWith("bg-");
  }

  static String message(String code) {
    // code must not be null, because switching on a null String throws NullPointerException.
    // Unknown codes are returned verbatim.
    switch (code) {
      case PAGE_HIDDEN:
        return "the app is hidden and background mode is off: the page is paused";
      case KEYBOARD_HIDDEN:
        return "keyboard input while the app is hidden is not supported";
      case DISPLAY_MISSING:
        return "the app is hidden and no offscreen display is attached";
      case PAGE_IDLE:
        return "the hidden page is idle: resume it before any input";
      case PAINT_UNVERIFIED:
        return "offscreen paint not proven within " + PAINT_PROOF_MAX_AGE_MS / 1000 + " s: hidden input refused";
      case GESTURE_OPEN:
        return "a touch is still down: the page cannot idle now";
      case BACKGROUND_OFF:
        return "background mode is off: the hidden page stays paused";
      case RESUME_FAILED:
        return "resume failed: offscreen paint not proven";
      default:
        return code;
    }
  }

  static String seconds(long ms) {
    // Locale.ROOT keeps the decimal dot: 1500 gives "1.5 s" under any device locale.
    return String.format(Locale.ROOT, "%.1f s", ms / 1000.0);
  }

  // A paint proof is fresh while its age is within the window.
  static boolean paintProofFresh(long provenAt, long now) {
    // A proof made at 10_000 stays fresh through 30_000 inclusive. A clock reading earlier than
    // provenAt counts as not fresh.
    return provenAt > 0 && now >= provenAt && now - provenAt <= PAINT_PROOF_MAX_AGE_MS;
  }

  // Probe-wait timeout that fits the caller's remaining time (0 = no probe).
  static long probeTimeout(long remainingMs) {
    // Remaining 10_000 gives 3000 and 1_200 gives 700. Remaining 700 gives 200, below the floor,
    // so 0; a negative remaining also gives 0.
    long capped = Math.min(PAINT_PROBE_TIMEOUT_MS, remainingMs - PAINT_PROBE_MARGIN_MS);
    return capped >= PAINT_PROBE_MIN_MS ? capped : 0;
  }

  synchronized void setVisible(boolean value) {
    visible = value;
    // A visible page is never idle.
    if (value) {
      idle = false;
    }
  }

  synchronized void setKeepAlive(boolean value) {
    keepAlive = value;
    // With background mode off the page cannot stay idle.
    if (!value) {
      idle = false;
    }
  }

  synchronized void displayAttached(int width, int height, String surface) {
    displayAttached = true;
    displayWidth = width;
    displayHeight = height;
    surfaceKind = surface == null ? "" : surface;
    // A fresh/replaced display has no proven paint.
    paintProvenAt = 0;
    lastPaint = "not probed";
  }

  synchronized void displayReleased() {
    displayAttached = false;
    // Size and surface are kept for displaySize(); toJson reports them as empty while detached.
    paintProvenAt = 0;
  }

  synchronized void setIdle(boolean value) {
    idle = value;
    // Going idle voids a prior paint proof.
    if (value) {
      paintProvenAt = 0;
    }
  }

  synchronized void paintProven(long now, String detail) {
    paintProvenAt = now;
    lastPaint = detail;
  }

  synchronized void paintFailed(String detail) {
    // A failed probe records its detail but leaves an earlier proof in place.
    lastPaint = detail;
  }

  synchronized void invalidatePaint(String reason) {
    paintProvenAt = 0;
    lastPaint = reason;
  }

  synchronized boolean isVisible() {
    return visible;
  }

  synchronized boolean isKeepAlive() {
    return keepAlive;
  }

  synchronized boolean isIdle() {
    return idle;
  }

  synchronized boolean isDisplayAttached() {
    return displayAttached;
  }

  // Last attached display geometry.
  synchronized int[] displaySize() {
    // These values survive displayReleased(), so they give the last attached size and do not prove
    // a display is attached.
    return new int[] {displayWidth, displayHeight};
  }

  // paintProofAgeMs is null when nothing is proven, else the proof's age;
  // paintFresh is computed from the same fields with the single proof window.
  synchronized JSONObject toJson(long now, boolean screenInteractive) {
    JSONObject display = new JSONObject();
    BridgeProtocol.put(display, "attached", displayAttached);
    BridgeProtocol.put(display, "width", displayAttached ? displayWidth : 0);
    BridgeProtocol.put(display, "height", displayAttached ? displayHeight : 0);
    BridgeProtocol.put(display, "surface", displayAttached ? surfaceKind : "");
    JSONObject background = new JSONObject();
    BridgeProtocol.put(background, "visible", visible);
    BridgeProtocol.put(background, "hidden", !visible);
    BridgeProtocol.put(background, "keepAlive", keepAlive);
    BridgeProtocol.put(background, "idle", idle);
    BridgeProtocol.put(background, "display", display);
    BridgeProtocol.put(
        background,
        "paintProofAgeMs",
        paintProvenAt > 0 && now >= paintProvenAt ? now - paintProvenAt : JSONObject.NULL);
    BridgeProtocol.put(background, "paintFresh", paintProofFresh(paintProvenAt, now));
    BridgeProtocol.put(background, "paintProofMaxAgeMs", PAINT_PROOF_MAX_AGE_MS);
    BridgeProtocol.put(background, "screenInteractive", screenInteractive);
    return background;
  }

  synchronized String inputBlock(Input input, long now) {
    return inputBlock(input, now, ANY_RECENT_PROOF);
  }

  // Pure input gate: null allows the input, otherwise the refusal code.
  // proofSince filters proofs by time (0 = any recent proof;
  // FRESH_PROOF_REQUIRED = no existing proof is accepted).
  synchronized String inputBlock(Input input, long now, long proofSince) {
    // The order decides which refusal is reported. A hidden page with background mode off reports
    // PAGE_HIDDEN even without a display. Keyboard input is refused before the display or paint
    // are looked at.
    if (visible) {
      return null;
    }
    if (!keepAlive) {
      return PAGE_HIDDEN;
    }
    if (input == Input.KEYBOARD) {
      return KEYBOARD_HIDDEN;
    }
    if (!displayAttached) {
      return DISPLAY_MISSING;
    }
    if (idle) {
      return PAGE_IDLE;
    }
    // With FRESH_PROOF_REQUIRED every existing proof is older than proofSince.
    if (!paintProofFresh(paintProvenAt, now) || paintProvenAt < proofSince) {
      return PAINT_UNVERIFIED;
    }
    return null;
  }

  // Whether the only obstacle to the input is an unproven (or not fresh
  // enough) offscreen paint, so a paint probe could unblock it.
  synchronized boolean needsPaintProbe(Input input, long now, boolean freshAfterResume) {
    // True only when every other check passes, so a probe is never suggested for any other
    // refusal.
    return PAINT_UNVERIFIED.equals(inputBlock(input, now, freshAfterResume ? FRESH_PROOF_REQUIRED : ANY_RECENT_PROOF));
  }

  // gestureOpen: whether a touch gesture is still in progress.
  synchronized IdleDecision idleDecision(boolean gestureOpen) {
    if (visible) {
      return IdleDecision.SKIP_VISIBLE;
    }
    if (!keepAlive) {
      return IdleDecision.SKIP_BACKGROUND_OFF;
    }
    // Checked only after visibility and background mode; an already idle page with an open gesture
    // still gets REFUSE_GESTURE_OPEN.
    if (gestureOpen) {
      return IdleDecision.REFUSE_GESTURE_OPEN;
    }
    return idle ? IdleDecision.ALREADY_IDLE : IdleDecision.APPLY;
  }

  synchronized ResumeDecision resumeDecision() {
    if (visible) {
      return ResumeDecision.SKIP_VISIBLE;
    }
    if (!keepAlive) {
      return ResumeDecision.REFUSE_BACKGROUND_OFF;
    }
    if (!displayAttached) {
      return ResumeDecision.REFUSE_DISPLAY_MISSING;
    }
    // Idle state is not checked, so a running page also gets PROBE.
    return ResumeDecision.PROBE;
  }

  synchronized String summary() {
    if (visible) {
      return "visible";
    }
    if (!keepAlive) {
      return "hidden, page paused (background mode off)";
    }
    if (!displayAttached) {
      return "hidden, NO offscreen display (input refused)";
    }
    return "hidden, " + (idle ? "page idle" : "page running") + ", offscreen "
        + displayWidth + "x" + displayHeight;
  }

  synchronized String describe(long now, boolean screenInteractive) {
    return "screen " + (screenInteractive ? "on" : "off") + "; " + summary() + "; paint "
        + lastPaint + (paintProvenAt > 0 ? " " + seconds(now - paintProvenAt) + " ago" : "");
  }
}
