/*
 * Every onStartCommand rebuilds the one notification under a fixed id and calls startForeground
 * with it, so a later start replaces the earlier content. The notification shows the title and
 * author extras and gets media controls when a session token is passed. A tap opens the named
 * activity. Nothing here stops the service.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.dortevo.smartyoutubetv2.common.R;

/**
 * The foreground service behind the media notification of AppMediaNotificationManager. Each start
 * redraws the notification from the extras: the session token, title, author and the activity
 * that a tap opens.
 */
public class RemoteControlService extends Service {
    private static final String CHANNEL_ID = "remote_control";
    private static final int NOTIFICATION_ID = 1102;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true);
        // With no intent, the notification has only its icon.
        if (intent != null) {
            builder.setContentTitle(intent.getStringExtra("extra_title"))
                    .setContentText(intent.getStringExtra("extra_author"));
            MediaSessionCompat.Token token = intent.getParcelableExtra("media_session_token");
            if (token != null) {
                // MediaStyle tied to the session shows that session's playback controls.
                builder.setStyle(new MediaStyle().setMediaSession(token));
            }
            String activityClass = intent.getStringExtra("extra_activity_class");
            if (activityClass != null) {
                // These flags bring an existing instance of the activity to the front rather than
                // stacking a new one.
                Intent open = new Intent().setClassName(this, activityClass)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request code 0 reuses one PendingIntent, and FLAG_UPDATE_CURRENT swaps in the
                // latest intent. Newer Android versions require an explicit mutability flag.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
        Notification notification = builder.build();
        // The media playback type is passed on Android Q and later, as in PlaybackWakeService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
