package com.evnonia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

// User-visible attention notifications for page-reported alert codes. Known
// codes get fixed wording; unknown codes collapse to a bounded, sanitized
// line, never passed through verbatim.
final class AttentionNotifier {
  private static final String CHANNEL_ID = "evnonia-attention";
  /**
   * Fixed id: each attention notification replaces the previous one, unlike the attack-alert ring.
   */
  private static final int NOTIFICATION_ID = 2;

  // Alert code: the WebView auto-login needs a visible page.
  static final String LOGIN_NEEDS_VISIBLE_PAGE = "android-login-needs-visible-page";

  // Unknown-code bound: a page can only produce a short sanitized identifier.
  private static final int MAX_CODE_LENGTH = 80;

  private AttentionNotifier() {
  }

  // Body text for an alert code. Known codes get fixed bilingual wording;
  // unknown codes fall back to a sanitized, bounded code-derived line - the
  // raw string is never displayed as-is.
  static String text(String code) {
    if (LOGIN_NEEDS_VISIBLE_PAGE.equals(code)) {
      return "Відкрийте EVNONIA: вхід у Travian потрібен на видимій сторінці. "
          + "/ Open EVNONIA: the Travian login needs the visible page.";
    }
    // Filtering runs before the cap, so up to 80 kept characters remain; "bad code!" becomes
    // "badcode".
    String safe = code == null ? "" : code.replaceAll("[^A-Za-z0-9_:-]", "");
    if (safe.length() > MAX_CODE_LENGTH) {
      safe = safe.substring(0, MAX_CODE_LENGTH);
    }
    // A null, empty or fully stripped code reads "attention needed".
    return "EVNONIA: " + (safe.isEmpty() ? "attention needed" : safe);
  }

  static void show(Context context, String code) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }
    manager.createNotificationChannel(
        new NotificationChannel(CHANNEL_ID, "Attention", NotificationManager.IMPORTANCE_DEFAULT));
    Intent open = new Intent(context, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // The request code equals NOTIFICATION_ID (2), so this PendingIntent stays distinct from the
    // attack alerts' one (3).
    PendingIntent openPending = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
        PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_notify_error)
        .setContentTitle("EVNONIA")
        .setContentText(text(code))
        .setStyle(new Notification.BigTextStyle().bigText(text(code)))
        .setContentIntent(openPending)
        .setAutoCancel(true)
        .build();
    manager.notify(NOTIFICATION_ID, notification);
  }
}
