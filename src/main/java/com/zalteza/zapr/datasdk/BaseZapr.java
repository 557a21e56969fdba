/*
 * Lets a host app start, stop, opt in or out of, and configure an SDK whose state is kept as
 * key/value/data_type rows inserted through the URI that ConfigContentProvider supplies. Most
 * writes are wrapped in Runnables and passed to startAsync, which runs them in submission order on
 * one background thread, so a call made later is applied after an earlier one. start installs
 * logging and a process-wide crash handler, then queues a task that logs a debug event, runs a
 * one-time update step, registers the device or schedules Ariel, and finally stores is_sdk_alive
 * as true. isSdkAlive and isOptedIn instead query the provider synchronously on the caller's
 * thread, so a write queued a moment earlier may not be visible to them yet.
 */
package com.zalteza.zapr.datasdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event;
import com.zalteza.zapr.basesdk.event.eventutils.EventsUncaughtExceptionHandler;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.handlers.AlarmsHandler;
import com.zalteza.zapr.datasdk.services.Ariel;
import com.zalteza.zapr.datasdk.services.SyncService;
import com.zalteza.zapr.datasdk.util.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseZapr {
    private static final String TAG = "BASE_ZAPR";
    /**
     * The object to hold the reference to app's Application Context for further use
     */
    private Context mAppContext;

    /**
     * Single-thread executor, so queued provider writes never overlap and run in the order they
     * were submitted. It is protected so subclasses can queue on the same thread, and startAsync
     * recreates it if it is null.
     */
    protected ExecutorService executorService;

    /**
     * Only the application context derived from the argument is kept, not the context passed in. A
     * null argument is logged and rejected with IllegalStateException, so a constructed instance
     * always has a non-null mAppContext.
     */
    public BaseZapr(Context applicationContext) {
        if (null != applicationContext) {
            this.mAppContext = applicationContext.getApplicationContext();
            executorService = Executors.newSingleThreadExecutor();
        } else {
            Log.e(TAG, "Invalid Context passed while initializing. Use ApplicationContext to initialize.");
            throw new IllegalStateException("Invalid Context passed while initializing. Use ApplicationContext to initialize.");
        }
    }

    /**
     * The null check cannot fail after a successful constructor. The handler set here becomes the
     * default for every thread in the process, replacing any earlier default. startSdkInternal
     * only queues work, so this method returns before registration or Ariel start happens.
     */
    public void start() {
        if (null != mAppContext) {

            Log.checkAndSetOnDeviceLogLevel(mAppContext);
            Thread.setDefaultUncaughtExceptionHandler(EventsUncaughtExceptionHandler.getInstance(mAppContext));
            startSdkInternal();
        }
    }

    public void killSdk() {
        try {
            // The alive state is read synchronously, before the queued write below sets it to
            // false, so the kill intent is sent only if the SDK was alive at the moment of the
            // call.
            boolean currentSdkAliveState = isSdkAlive();

            // With a null provider URI nothing is queued and no intent is sent; the call only
            // logs.
            if(ConfigContentProvider.getContentUri(mAppContext) != null) {
                // This write runs later on the executor while the intent below is sent at once, so
                // Ariel can receive the kill action before is_sdk_alive is stored as false.
                startAsync(new Runnable() {
                    @Override
                    public void run() {
                        setIsSdkAlive(false);
                    }
                });
                if (currentSdkAliveState) {
                    Log.d(TAG, "Killing Ariel");
                    Intent arielKillIntent = new Intent(mAppContext, Ariel.class);
                    arielKillIntent.setAction("z.service.action.KILL_SDK");
                    mAppContext.startService(arielKillIntent);
                }
            }else{
                Log.e(TAG, "Provider URI is null");
            }

        } catch (Exception | Error e) {
            Log.e(TAG, "Error changing sdk state to dead");
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Unlike killSdk, the opt-out intent is sent whatever the alive state is, and it is sent right
     * away while the opt-in flag is written later on the executor.
     */
    public void optOut() {
        try {
            if(ConfigContentProvider.getContentUri(mAppContext) != null)
            {
                startAsync(new Runnable() {
                    @Override
                    public void run() {
                        // Every config row has this shape: a key, the value as text ("false"
                        // here), and a data_type naming how the value is typed.
                        ContentValues value = new ContentValues();
                        value.put("key", "is_user_opted_in");
                        value.put("value", "false");
                        value.put("data_type", "BOOLEAN");

                        Uri insertUri = mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), value);
                        Log.v(TAG, "Insert: Key: is_user_opted_in URI:+ " + insertUri);
                    }
                });
                Log.d(TAG, "Opting Out from Ariel");
                Intent arielOptOutIntent = new Intent(mAppContext, Ariel.class);
                arielOptOutIntent.setAction("z.service.action.OPT_OUT");
                mAppContext.startService(arielOptOutIntent);
            }else{
                Log.e(TAG, "Provider URI is null");
            }
        } catch (Exception | Error e) {
            Log.e(TAG, "Error changing sdk state to opted out");
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * No intent is sent here; the SDK is restarted only when the stored alive flag is already
     * true.
     */
    public void optIn() {
        try {
            if(ConfigContentProvider.getContentUri(mAppContext) != null) {
                startAsync(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues value = new ContentValues();
                        value.put("key", "is_user_opted_in");
                        value.put("value", "true");
                        value.put("data_type", "BOOLEAN");

                        Uri insertUri = mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), value);
                        Log.v(TAG, "Insert: Key: is_user_opted_in URI:+ " + insertUri);

                        //We do not start Ariel from here, rather if SDK is already alive and started from start() call we start Ariel
                        Bundle bundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"is_sdk_alive"});

                        // The alive flag is read inside the same task, after the opt-in write. For
                        // example, after killSdk stored false, optIn only stores true for opted-in
                        // and does not start. startSdkInternal called from here queues a new task,
                        // which runs after this one returns.
                        if (null != bundle && bundle.containsKey("is_sdk_alive") && bundle.getBoolean("is_sdk_alive")) {
                            Log.v(TAG, "SDK is already alive and OPT_IN is called So STARTING SDK");
                            startSdkInternal();
                        }else{
                            Log.v(TAG, "SDK is not alive and OPT_IN is called So NOT STARTING SDK");
                        }
                    }
                });
            }else{
                Log.e(TAG, "Provider URI is null");
            }
        } catch (Exception | Error e) {
            Log.e(TAG, "Error changing sdk state to opted in");
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns false when the record is missing, the bundle is null or the query throws. The query
     * runs on the caller's thread, not on the executor.
     */
    public boolean isSdkAlive(){
        boolean isAlive = false;

        try {
            if (null != mAppContext) {
                Bundle bundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"is_sdk_alive"});
                if (null != bundle && bundle.containsKey("is_sdk_alive")) {
                    isAlive = bundle.getBoolean("is_sdk_alive");
                }
            }
        } catch (Exception | Error e) {
            Log.e(TAG, "Error checking sdk alive state");
            Log.e(TAG, e.getMessage());
        }

        return isAlive;

    }

    /**
     * Defaults to true, so a device with no stored opt-in record counts as opted in. Like
     * isSdkAlive, it swallows any failure and returns the default.
     */
    public boolean isOptedIn() {
        boolean isOptedIn = true;

        try {
            if (null != mAppContext) {
                Bundle bundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"is_user_opted_in"});
                if (null != bundle && bundle.containsKey("is_user_opted_in")) {
                    isOptedIn = bundle.getBoolean("is_user_opted_in");
                }
            }
        } catch (Exception | Error e) {
            Log.e(TAG, "Error checking sdk alive state");
            Log.e(TAG, e.getMessage());
        }

        return isOptedIn;

    }

    /**
     * Both catch blocks only log; the real work runs later on the executor, so failures inside the
     * queued task are not caught here.
     */
    private void startSdkInternal() {
        try {
            try {
                if(ConfigContentProvider.getContentUri(mAppContext) != null) {
                startAsync(new Runnable() {
                    @Override
                    public void run() {
                        //Also Logging SDK Start Event in EventManager.
                        logEventInEventManagerForDebug("data", "data_sdk_start");

                        checkForRegistrationAndStartAriel();
                    }
                });
                }else{
                    Log.e(TAG, "Provider URI is null");
                }
            } catch (Exception | Error e) {
                Log.e(TAG, "Error changing sdk state to alive");
                Log.printStackTrace(e);
            }
        } catch (Exception | Error e) {
            Log.e(TAG, "Error starting SDK");
            Log.printStackTrace(e);
        }
    }

    /**
     * Events are built as debug events; if either the context or the EventsManager instance is
     * null, nothing is logged.
     */
    private void logEventInEventManagerForDebug(String eventType, String action) {
        if (null != mAppContext) {

            EventsManager eventsManager = EventsManager.getInstance(mAppContext);
            Event.EventBuilder eventBuilder = new Event.EventBuilder();
            eventBuilder.setEvent(eventType).setAction(action);

            if (null != eventsManager) {
                eventsManager.logEvent(eventBuilder.buildEventForDebug());
            }
        }
    }

    /**
     * Runs on the executor thread. The update step is attempted on every start until
     * old_sdk_update_complete reads true. Then an unregistered device starts a sync action with
     * argument 0, while a registered one cancels the registration retry alarm, schedules a delayed
     * Ariel start and logs a debug event.
     */
    private void checkForRegistrationAndStartAriel() {
        Log log = new Log(mAppContext, "init");
        boolean isOldSDKUpdateHandled = false;

        Bundle upBundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"old_sdk_update_complete"});
        if (null != upBundle && upBundle.containsKey("old_sdk_update_complete")) {
            isOldSDKUpdateHandled = upBundle.getBoolean("old_sdk_update_complete");
        }

        if (!isOldSDKUpdateHandled) {
            Utility.handleSdkUpdate(mAppContext, log, TAG);
        }

        boolean isDeviceRegistered = false;
        Bundle bundle = ConfigContentProvider.getRecordsFromConfigContentProvider(mAppContext, mAppContext.getContentResolver(), new String[]{"registered"});
        if (null != bundle && bundle.containsKey("registered")) {
            isDeviceRegistered = bundle.getBoolean("registered");
        }

        if (!isDeviceRegistered) {
            log.writeLogToFile(TAG, "Initializing SDK Registration");
            SyncService.startSyncAction(mAppContext, 0);
        } else {
            log.writeLogToFile(TAG, "Device already registered. Cancelling Registration Retry Alarm and Starting Ariel.");
            AlarmsHandler.cancelRegistrationRetryAlarm(mAppContext, log);
            AlarmsHandler.delayedStartAriel(mAppContext);

            //Log User Already Registered Event
            logEventInEventManagerForDebug("data", "user_already_registered");
        }

        // Reached on both branches, so the SDK is marked alive even while registration has only
        // just been started. If an earlier step throws, this line is skipped and the exception
        // leaves the task on the executor's thread, where the default uncaught handler installed
        // in start receives it.
        setIsSdkAlive(true);
    }

    /**
     * Writes the flag to the provider and also to Util's own copy. Both callers run it inside
     * executor tasks, so the provider insert stays off the caller's thread.
     */
    private void setIsSdkAlive(boolean val) {

        ContentValues value = new ContentValues();
        value.put("key", "is_sdk_alive");
        value.put("value", String.valueOf(val));
        value.put("data_type", "BOOLEAN");

        Uri insertUri = mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), value);
        Log.v(TAG, "Insert: Key: is_sdk_alive -- value: " + val + " URI:+ " + insertUri);
        Util.setIsSDKAlive(mAppContext, val);
    }

    /**
     * The try covers only submitting the task; the insert runs later on the executor, outside this
     * catch. There is no null-URI check here, unlike the other writers.
     */
    public void disableSdkInForeground() {
        try{
            startAsync(new Runnable() {
                @Override
                public void run() {
                    ContentValues  valueShouldRunInForeground = new ContentValues();
                    valueShouldRunInForeground.put("key", "SHOULD_RUN_IN_FOREGROUND");
                    // The value is put as a Boolean, whereas optIn and optOut put the text "true"
                    // or "false".
                    valueShouldRunInForeground.put("value", false);
                    valueShouldRunInForeground.put("data_type", "BOOLEAN");
                    mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueShouldRunInForeground);
                }
            });
        }catch (Exception | Error e) {
            Log.e(TAG, "Error disabling sdk in foreground");
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * A null provider URI returns without any write. Null details or invalid values on Oreo and
     * above fall back to disableSdkInForeground. Below Oreo nothing is written and nothing is
     * disabled, so an earlier foreground setting stays as it was.
     */
    public void enableSdkInForeground(final NotificationDetails notificationDetails) {
        try {
            if (ConfigContentProvider.getContentUri(mAppContext) == null) {
                return;
            }
            if (null == notificationDetails) {
                Log.d(TAG, "Bundle having foreground notification details found to be null. \n SDK will run in background on calling start. \n Please pass valid arguments.");
                disableSdkInForeground();
                return;
            }
            boolean setNotificationValuesToDB = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // All four must hold: non-empty channel id and name, and non-zero notification id
                // and icon. For example, channel "c", name "n", id 5 and icon 0 fail on the icon,
                // so foreground mode is disabled.
                setNotificationValuesToDB = !TextUtils.isEmpty(notificationDetails.getNotificationChannelId()) &&
                        !TextUtils.isEmpty(notificationDetails.getNotificationChannelName()) &&
                        notificationDetails.getNotificationId() != 0 &&
                        notificationDetails.getNotificationIconResourceId() != 0;
                if (setNotificationValuesToDB) {
                    // Seven rows are inserted in sequence, with SHOULD_RUN_IN_FOREGROUND written
                    // last, after the details it depends on. The action activity and text are not
                    // validated above and are stored as given.
                    startAsync(new Runnable() {
                        @Override
                        public void run() {
                            ContentValues valueChannelId = new ContentValues();
                            valueChannelId.put("key", "CHANNEL_ID");
                            valueChannelId.put("value", notificationDetails.getNotificationChannelId());
                            valueChannelId.put("data_type", "STRING");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueChannelId);


                            ContentValues valueChannelName = new ContentValues();
                            valueChannelName.put("key", "CHANNEL_NAME");
                            valueChannelName.put("value", notificationDetails.getNotificationChannelName());
                            valueChannelName.put("data_type", "STRING");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueChannelName);


                            ContentValues valueIconResourceId = new ContentValues();
                            valueIconResourceId.put("key", "NOTIFICATION_ICON");
                            valueIconResourceId.put("value", notificationDetails.getNotificationIconResourceId());
                            valueIconResourceId.put("data_type", "INT");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueIconResourceId);


                            ContentValues valueNotificationActionActivity = new ContentValues();
                            valueNotificationActionActivity.put("key", "NOTIFICATION_ACTION_ACTIVITY");
                            valueNotificationActionActivity.put("value", notificationDetails.getNotificationActionActivity());
                            valueNotificationActionActivity.put("data_type", "STRING");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueNotificationActionActivity);

                            ContentValues valueNotificationText = new ContentValues();
                            valueNotificationText.put("key", "NOTIFICATION_TEXT");
                            valueNotificationText.put("value", notificationDetails.getNotificationText());
                            valueNotificationText.put("data_type", "STRING");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueNotificationText);

                            ContentValues valueNotificationIdForeground = new ContentValues();
                            valueNotificationIdForeground.put("key", "NOTIFICATION_ID_FOREGROUND");
                            valueNotificationIdForeground.put("value", notificationDetails.getNotificationId());
                            valueNotificationIdForeground.put("data_type", "INT");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueNotificationIdForeground);

                            ContentValues valueShouldRunInForeground = new ContentValues();
                            valueShouldRunInForeground.put("key", "SHOULD_RUN_IN_FOREGROUND");
                            valueShouldRunInForeground.put("value", true);
                            valueShouldRunInForeground.put("data_type", "BOOLEAN");
                            mAppContext.getContentResolver().insert(ConfigContentProvider.getContentUri(mAppContext), valueShouldRunInForeground);
                        }
                    });
                } else {
                    Log.d(TAG, "Improper values set in NotificationDetails object.\n SDK will not run in foreground on calling start.\n Please set correct values to the fields.");
                    disableSdkInForeground();
                }
            } else {
                Log.d(TAG, "Not setting Foreground Notification & Service in Android Version Below Android Oreo");
            }
        } catch (Exception | Error e) {
            disableSdkInForeground();
            Log.e(TAG, "Error disabling sdk in foreground");
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The lock covers only the lazy creation, so two threads cannot each create an executor;
     * execute itself runs outside the lock.
     */
    protected void startAsync(Runnable runnable) {
        synchronized (this) {
            if (executorService == null) {
                executorService = Executors.newSingleThreadExecutor();
            }
        }
        executorService.execute(runnable);
    }

}
