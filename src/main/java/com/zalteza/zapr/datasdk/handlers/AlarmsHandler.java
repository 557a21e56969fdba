/*
 * Schedules one-shot ELAPSED_REALTIME_WAKEUP alarms that start services: Ariel five seconds out,
 * and a SyncService registration (action 0) fifteen minutes out. Each alarm is keyed by its
 * PendingIntent, so setting one again replaces the pending alarm, and cancel works only with an
 * intent matching the one that was set.
 */
package com.zalteza.zapr.datasdk.handlers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.datasdk.services.Ariel;
import com.zalteza.zapr.datasdk.services.SyncService;

/**
 * The SDK's one-shot alarms: the delayed start of Ariel and the registration retry.
 */
public class AlarmsHandler {
    private static final String TAG = "ALARMS_HANDLER";
    private static final long ARIEL_START_DELAY_MILLIS = 5 * 1000;
    /**
     * 15 * 60 * 1000 is 900000 ms, well within int range before it widens to long.
     */
    private static final long REGISTRATION_RETRY_DELAY_MILLIS = 15 * 60 * 1000;

    /**
     * Starts Ariel a few seconds from now, after the caller's write of is_sdk_alive has landed.
     */
    public static void delayedStartAriel(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
        // repeated calls move one alarm instead of stacking several.
        PendingIntent arielIntent = PendingIntent.getService(context, 0, new Intent(context, Ariel.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setAlarm(context, ARIEL_START_DELAY_MILLIS, arielIntent);
    }

    public static void setRegistrationRetryAlarm(Context context, Log log) {
        setAlarm(context, REGISTRATION_RETRY_DELAY_MILLIS, getRegistrationRetryIntent(context));
        log.writeLogToFile(TAG, "Registration retry alarm set");
    }

    public static void cancelRegistrationRetryAlarm(Context context, Log log) {
        getAlarmManager(context).cancel(getRegistrationRetryIntent(context));
        log.writeLogToFile(TAG, "Registration retry alarm cancelled");
    }

    private static PendingIntent getRegistrationRetryIntent(Context context) {
        // Built the same way for set and cancel. PendingIntent matching compares component and
        // action, not extras, so cancel finds the alarm that was set earlier.
        return PendingIntent.getService(context, 0, SyncService.getSyncIntent(context, 0),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setAlarm(Context context, long delayMillis, PendingIntent operation) {
        // Elapsed realtime counts from boot and ignores wall-clock changes; WAKEUP wakes the
        // device when the alarm fires. Android may deliver the alarm later than asked.
        getAlarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, operation);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
