/*
 * Runs as a foreground service for background mode. onCreate gets the shared core, shows the
 * current background summary, and sets the static running flag. It then subscribes to summary
 * changes and turns the page's keep-alive on. onDestroy undoes these steps. Each summary change
 * replaces the ongoing notification, and tapping that notification opens MainActivity.
 */
package com.evnonia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Background mode: keeps the page alive while it runs; its notification shows the page's summary. */
public final class EvnoniaService extends Service {
    private static final String CHANNEL_ID = "evnonia-background";
    /**
     * The same id is used for startForeground, for each later update, and as the PendingIntent
     * request code; BackgroundTest reads notification 1.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static, so MainActivity can ask isRunning without binding. It is true only between a
     * completed startForeground and onDestroy.
     */
    private static volatile boolean running;

    private EvnoniaCore core;

    static boolean isRunning() {
        return running;
    }

    static void start(Context context) {
        // A service started this way must call startForeground soon after; onCreate does that
        // before anything else can fail.
        context.startForegroundService(new Intent(context, EvnoniaService.class));
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, EvnoniaService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        core = EvnoniaCore.get(this);
        // The channel must exist before startForeground posts on it. It is created again on each
        // onCreate.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Background mode", NotificationManager.IMPORTANCE_LOW));
        Notification first = notification(core.page.background.summary());
        // The three-argument form with a service type exists only on API 29 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, first);
        }
        running = true;
        core.page.setBackgroundListener(this::onBackgroundChanged);
        core.page.setKeepAlive(true);
    }

    @Override
    public void onDestroy() {
        running = false;
        // The listener is cleared before keep-alive goes off, so no summary change is posted after
        // the service ends.
        core.page.setBackgroundListener(null);
        core.page.setKeepAlive(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onBackgroundChanged(String summary) {
        // Notifying with the same id replaces the ongoing notification instead of adding a new
        // one.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(summary));
    }

    private Notification notification(String summary) {
        // NEW_TASK is needed to start an Activity from a service context. SINGLE_TOP reuses a
        // MainActivity already on top.
        Intent open = new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("EVNONIA background mode")
                .setContentText(summary)
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                        PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }
}
