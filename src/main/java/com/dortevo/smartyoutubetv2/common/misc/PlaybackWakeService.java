/*
 * start() launches the service in the foreground, and every onStartCommand posts the ongoing
 * notification. Only the first onStartCommand creates and acquires the wake lock. stop() ends the
 * service, and onDestroy releases the lock.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.common.R;

/**
 * A foreground service with a partial wake lock, so that playback goes on while the app is in the
 * background or the screen is off.
 */
public class PlaybackWakeService extends Service {
    private static final String CHANNEL_ID = "playback_wake";
    private static final int NOTIFICATION_ID = 1101;
    private PowerManager.WakeLock mWakeLock;

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, PlaybackWakeService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, PlaybackWakeService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android O and later need the channel before the notification can post. Creating it again
        // with the same id is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.playback_in_background))
                .setOngoing(true)
                .build();
        // From Android Q the foreground service type is passed as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // The null check makes repeated start() calls only refresh the notification, so the lock
        // is acquired once.
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:playback");
            // Acquired without a timeout, so the CPU stays awake until onDestroy releases it.
            mWakeLock.acquire();
        }
        // The service is not restarted if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // isHeld guards against releasing a lock that isn't held, which would throw.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
