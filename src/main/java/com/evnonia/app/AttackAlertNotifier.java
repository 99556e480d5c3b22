package com.evnonia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.regex.Pattern;

import org.json.JSONObject;

// Informational mobile notifications for newly detected incoming-attack batches.
// The message carries only count, village and arrival time; every field is
// bounded before it reaches Android UI. Notification text is bilingual.
final class AttackAlertNotifier {
  static final String CHANNEL_ID = "evnonia-attacks";
  static final String CHANNEL_NAME = "Атаки / Attacks";
  // Wire shape of an attack alert message.
  static final String MESSAGE_TYPE = "alert";
  static final String MESSAGE_KIND = "new-attack";

  // Defensive bounds: the renderer must never trust the page.
  static final int MAX_COUNT = 999;
  static final int MAX_VILLAGE_NAME_LENGTH = 60;

  // Strict H:MM(:SS) arrival time.
  private static final Pattern ARRIVAL = Pattern.compile("^\\d{1,2}:\\d{2}(:\\d{2})?$");
  // A name containing a URL scheme is not a village name: drop it rather than
  // display it.
  private static final Pattern URL_SCHEME = Pattern.compile("(?i)[a-z][a-z0-9+.-]*://");
  // Control characters (newlines could forge notification lines) and bidi
  // marks, embeddings, overrides and isolates that make text render misleadingly.
  private static final Pattern UNSAFE_CHARS =
      Pattern.compile("[\\p{Cntrl}\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]");

  // Rotating ring of notification ids: distinct alerts stay stackable instead
  // of replacing each other, and the id space stays small and predictable.
  private static final int NOTIFICATION_ID_BASE = 1000;
  private static final int NOTIFICATION_ID_SLOTS = 50;
  /**
   * Guarded by the class lock of nextNotificationId and shared by every caller in the process.
   */
  private static int sequence = 0;

  private AttackAlertNotifier() {
  }

  static boolean isAlertMessage(JSONObject message) {
    return message != null && MESSAGE_TYPE.equals(message.optString("type"))
        && MESSAGE_KIND.equals(message.optString("kind"));
  }

  static final class Alert {
    final int count;
    final String villageName;
    final String arrival;

    Alert(int count, String villageName, String arrival) {
      this.count = count;
      this.villageName = villageName;
      this.arrival = arrival;
    }
  }

  // Null for non-alert messages or a non-positive count. The count is clamped
  // to MAX_COUNT so "9999" can never print four digits.
  static Alert parse(JSONObject message) {
    if (!isAlertMessage(message)) {
      return null;
    }
    // Missing or non-numeric counts read as 0 and, like negative counts, produce no alert.
    int count = message.optInt("count", 0);
    if (count <= 0) {
      return null;
    }
    return new Alert(Math.min(count, MAX_COUNT), villageName(message.opt("villageName")),
        arrival(message.opt("arrival")));
  }

  static String villageName(Object raw) {
    // A non-string value, such as a number, yields null and is shown as "?".
    if (!(raw instanceof String)) {
      return null;
    }
    // Unsafe characters become spaces rather than vanishing, so the words on either side stay
    // apart. Whitespace is then collapsed before the URL check sees the text.
    String name = UNSAFE_CHARS.matcher((String) raw).replaceAll(" ");
    name = name.replaceAll("\\s+", " ").trim();
    if (name.isEmpty() || URL_SCHEME.matcher(name).find()) {
      return null;
    }
    // The cut counts UTF-16 units and happens after trimming.
    return name.length() > MAX_VILLAGE_NAME_LENGTH ? name.substring(0, MAX_VILLAGE_NAME_LENGTH) : name;
  }

  static String arrival(Object raw) {
    if (!(raw instanceof String)) {
      return null;
    }
    // Only the shape is checked: "7:05" and "07:05:30" pass, "7:5" fails, and hour and minute
    // ranges are not checked.
    String time = ((String) raw).trim();
    return ARRIVAL.matcher(time).matches() ? time : null;
  }

  static String title(Alert alert) {
    return alert.count == 1 ? "EVNONIA: нова атака / new attack"
        : "EVNONIA: нові атаки / new attacks (" + alert.count + ")";
  }

  static String text(Alert alert) {
    String village = alert.villageName == null ? "?" : alert.villageName;
    String ukrainian = alert.count == 1
        ? "Атака на " + village + (alert.arrival == null ? "" : ", прибуття о " + alert.arrival)
        : "Нових атак: " + alert.count + "; перша: " + village + (alert.arrival == null ? "" : " о " + alert.arrival);
    String eng = alert.count == 1
        ? "Attack on " + village + (alert.arrival == null ? "" : ", arrives at " + alert.arrival)
        : "New attacks: " + alert.count + "; first: " + village + (alert.arrival == null ? "" : " at " + alert.arrival);
    // Ukrainian first, then English, joined by " / ".
    return ukrainian + " / " + eng;
  }

  // Next slot of the rotating notification-id ring.
  static synchronized int nextNotificationId() {
    int id = NOTIFICATION_ID_BASE + sequence;
    // Ids run from 1000 to 1049; the 51st alert reuses 1000 and replaces that notification if it
    // is still shown.
    sequence = (sequence + 1) % NOTIFICATION_ID_SLOTS;
    return id;
  }

  /**
   * A null alert shows nothing. The channel is created on every call: Android accepts re-creating
   * an existing channel and keeps its first or user-set importance, so editing IMPORTANCE_HIGH
   * does not change installed channels.
   */
  static void show(Context context, Alert alert) {
    if (alert == null) {
      return;
    }
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) {
      return;
    }
    // IMPORTANCE_HIGH: heads-up presentation for an attack alert.
    manager.createNotificationChannel(
        new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
    // NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP reuses an
    // instance already on top.
    Intent open = new Intent(context, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request code 3 keeps this PendingIntent distinct from the attention one, which uses 2.
    PendingIntent openPending = PendingIntent.getActivity(context, 3, open,
        PendingIntent.FLAG_IMMUTABLE);
    String text = text(alert);
    Notification notification = new Notification.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_warning)
        .setContentTitle(title(alert))
        .setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setCategory(Notification.CATEGORY_ALARM)
        .setContentIntent(openPending)
        .setAutoCancel(true)
        .build();
    manager.notify(nextNotificationId(), notification);
  }
}
