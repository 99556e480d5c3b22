package com.evnonia.app;

import android.content.SharedPreferences;

// Remembered background mode and the decision whether to restore it on start.
final class BackgroundPreference {
  static final String PREFS = "evnonia-shell";
  static final String KEY_ON = "backgroundModeOn";
  // Whether the battery-optimization prompt was already shown.
  static final String KEY_BATTERY_PROMPT_SHOWN = "batteryPromptShown";

  private BackgroundPreference() {
  }

  static boolean remembered(SharedPreferences prefs) {
    return prefs.getBoolean(KEY_ON, false);
  }

  static void remember(SharedPreferences prefs, boolean on) {
    // apply() writes asynchronously; the value can be read back at once from the same
    // SharedPreferences.
    prefs.edit().putBoolean(KEY_ON, on).apply();
  }

  enum Restore {
    NOTHING_REMEMBERED,
    ALREADY_ON,
    PERMISSION_NEEDED,
    RESTORE
  }

  // Pure restore decision. PERMISSION_NEEDED is returned while a notification
  // or battery prompt is still outstanding.
  static Restore restoreDecision(boolean rememberedOn, boolean serviceRunning,
      boolean notificationPromptNeeded, boolean batteryPromptPending) {
    if (!rememberedOn) {
      return Restore.NOTHING_REMEMBERED;
    }
    // A running service wins over outstanding prompts, so ALREADY_ON is reported even while a
    // prompt is pending.
    if (serviceRunning) {
      return Restore.ALREADY_ON;
    }
    if (notificationPromptNeeded || batteryPromptPending) {
      return Restore.PERMISSION_NEEDED;
    }
    return Restore.RESTORE;
  }

  // The battery prompt is pending while battery use is restricted and the
  // prompt has never been shown.
  static boolean batteryPromptPending(boolean batteryUnrestricted, boolean promptShown) {
    // Once shown, the prompt is never pending again, even if battery use stays restricted.
    return !promptShown && !batteryUnrestricted;
  }

  // Log line for a restore decision ("mode | restored on (remembered)"), or
  // null when there is nothing to record.
  static String restoreLog(Restore decision) {
    switch (decision) {
      case RESTORE:
        return "mode | restored on (remembered)";
      case PERMISSION_NEEDED:
        return "mode | not restored (permission needed)";
      // NOTHING_REMEMBERED and ALREADY_ON produce no log line.
      default:
        return null;
    }
  }
}
