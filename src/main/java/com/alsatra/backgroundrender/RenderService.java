/*
 * Runs the foreground service that keeps the process and CPU awake while a render is in progress,
 * and posts that render's notifications. The service is started with title and text extras.
 * onStartCommand promotes it to foreground with an indeterminate progress notification and takes a
 * partial wake lock, and onDestroy undoes both. The static helpers work without a service
 * instance: notifyProgress reposts under the foreground id, replacing that notification in place,
 * while notifyDone posts a separate auto-cancelling one.
 */
package com.alsatra.backgroundrender;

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
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class RenderService extends Service {
    static final String CHANNEL_PROGRESS = "c2v_render";
    static final String CHANNEL_DONE = "c2v_done";
    static final int NOTIFICATION_ID = 7101;
    static final int DONE_ID = 7102;
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_TEXT = "text";

    // Safety cap on the wake lock in case completion is never signalled
    // (WebView killed by the OS, JS error skipping release, etc.): 3 hours.
    private static final long WAKE_LOCK_TIMEOUT_MS = 3 * 60 * 60 * 1000;
    /**
     * Null until the first start command, and set back to null in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is tolerated; buildProgress then falls back to its default title and empty
        // text.
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        Notification n = buildProgress(this, title, text, -1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q this overload declares the data-sync foreground type.
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }

        // Later start commands reuse the existing lock rather than acquiring another, and with
        // reference counting off one release frees it.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlsaTra:render");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
        }
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Skips release when the timeout has already let the lock go.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        // Removes the progress notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void ensureChannels(Context ctx) {
        // Channels exist only from Android O, so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Each channel is created only when missing, so calling this before every build is cheap.
        if (nm.getNotificationChannel(CHANNEL_PROGRESS) == null) {
            NotificationChannel c = new NotificationChannel(
                    CHANNEL_PROGRESS, "ভিডিও রেন্ডার", NotificationManager.IMPORTANCE_LOW);
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CHANNEL_DONE) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_DONE, "রেন্ডার সম্পন্ন", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private static PendingIntent openApp(Context ctx) {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // With no launch activity this returns null, and the notification then has no tap action.
        if (launch == null) return null;
        // These flags bring the existing task to the front instead of stacking a new activity.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_IMMUTABLE is required on Android 12 and later, and request code 0 means each call
        // updates the same PendingIntent.
        return PendingIntent.getActivity(ctx, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * For progress -1 the bar is 0 of 100 and indeterminate, and for 40 it is a fixed bar at 40 of
     * 100.
     */
    static Notification buildProgress(Context ctx, String title, String text, int progress) {
        ensureChannels(ctx);
        return new NotificationCompat.Builder(ctx, CHANNEL_PROGRESS)
                .setSmallIcon(R.drawable.c2v_ic_render)
                .setContentTitle(title != null ? title : "ভিডিও রেন্ডার হচ্ছে")
                .setContentText(text != null ? text : "")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                // On Android 12+ the system may otherwise defer showing the
                // foreground service notification.
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                // Indeterminate bar until a real (non-negative) progress value arrives.
                .setProgress(100, Math.max(0, progress), progress < 0)
                .setContentIntent(openApp(ctx))
                .build();
    }

    static void notifyProgress(Context ctx, String title, String text, int progress) {
        try {
            // Using NOTIFICATION_ID overwrites the service's ongoing notification instead of
            // adding a second one.
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID,
                    buildProgress(ctx, title, text, progress));
        } catch (SecurityException ignored) {
            // Missing POST_NOTIFICATIONS on Android 13+: progress just isn't shown; render continues.
        }
    }

    static void notifyDone(Context ctx, String title, String text) {
        ensureChannels(ctx);
        // The title is used as given, and BackgroundRenderPlugin only calls this with a non-null
        // doneTitle.
        Notification n = new NotificationCompat.Builder(ctx, CHANNEL_DONE)
                .setSmallIcon(R.drawable.c2v_ic_render)
                .setContentTitle(title)
                .setContentText(text != null ? text : "")
                .setAutoCancel(true)
                .setContentIntent(openApp(ctx))
                .build();
        try {
            // DONE_ID outlives the removed progress notification, and a missing notification
            // permission is swallowed so stopping still succeeds.
            NotificationManagerCompat.from(ctx).notify(DONE_ID, n);
        } catch (SecurityException ignored) {}
    }
}
