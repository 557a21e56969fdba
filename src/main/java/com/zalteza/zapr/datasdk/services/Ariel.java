/*
 * Decides on every start command whether to keep running. Its state is read fresh from
 * ConfigContentProvider each time rather than kept in fields, so a new start after a config write
 * sees the new values. Foreground mode needs Android O or later as well as the
 * SHOULD_RUN_IN_FOREGROUND flag.
 */
package com.zalteza.zapr.datasdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;

/**
 * The SDK's long-running service. Started with no action it runs while the SDK is alive and the
 * user opted in, in the foreground when the app asked for it; KILL_SDK and OPT_OUT stop it.
 */
public class Ariel extends Service {
    private static final String TAG = "ARIEL";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which is treated as a start with no action.
        String action = null == intent ? null : intent.getAction();
        if ("z.service.action.KILL_SDK".equals(action) || "z.service.action.OPT_OUT".equals(action)) {
            Log.d(TAG, "Stopping Ariel on " + action);
            stopAriel();
            return START_NOT_STICKY;
        }

        Bundle bundle = ConfigContentProvider.getRecordsFromConfigContentProvider(this, getContentResolver(), new String[]{
                "is_sdk_alive", "is_user_opted_in", "SHOULD_RUN_IN_FOREGROUND", "CHANNEL_ID", "CHANNEL_NAME",
                "NOTIFICATION_ICON", "NOTIFICATION_ACTION_ACTIVITY", "NOTIFICATION_TEXT", "NOTIFICATION_ID_FOREGROUND"});
        // A missing is_sdk_alive reads false and stops the service, while a missing
        // is_user_opted_in reads true. A null bundle means the manifest declares no provider.
        if (null == bundle || !bundle.getBoolean("is_sdk_alive") || !bundle.getBoolean("is_user_opted_in", true)) {
            Log.d(TAG, "SDK is not alive or the user opted out. Stopping Ariel");
            stopAriel();
            return START_NOT_STICKY;
        }
        // Below O, or without the flag, the service keeps running with no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bundle.getBoolean("SHOULD_RUN_IN_FOREGROUND")) {
            startInForeground(bundle);
        }
        // START_STICKY has Android recreate the service after its process is killed; the config is
        // then re-read through the null-intent path.
        return START_STICKY;
    }

    private void startInForeground(Bundle bundle) {
        String channelId = bundle.getString("CHANNEL_ID");
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(channelId, bundle.getString("CHANNEL_NAME"), NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = new Notification.Builder(this, channelId)
                .setSmallIcon(bundle.getInt("NOTIFICATION_ICON"))
                .setContentText(bundle.getString("NOTIFICATION_TEXT"));
        String actionActivity = bundle.getString("NOTIFICATION_ACTION_ACTIVITY");
        if (!TextUtils.isEmpty(actionActivity)) {
            Intent activityIntent = new Intent().setClassName(this, actionActivity);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        startForeground(bundle.getInt("NOTIFICATION_ID_FOREGROUND"), builder.build());
    }

    private void stopAriel() {
        // Passing true also removes the notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
