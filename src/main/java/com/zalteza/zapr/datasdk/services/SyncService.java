/*
 * Handles queued intents one at a time on IntentService's worker thread. Only action 0,
 * registration, does anything; other or missing actions are dropped. Registration POSTs the
 * package name and ANDROID_ID as JSON. On success it records registered, cancels the retry alarm
 * and schedules Ariel. Every failure schedules the retry alarm, whose intent comes back here as
 * action 0.
 */
package com.zalteza.zapr.datasdk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.datasdk.handlers.AlarmsHandler;
import com.zalteza.zapr.datasdk.util.Utility;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs the SDK's sync actions off the main thread. Action 0 registers the device with the server
 * that the manifest's REGISTRATION_URL meta-data names.
 */
public class SyncService extends IntentService {
    private static final String TAG = "SYNC_SERVICE";
    private static final String EXTRA_SYNC_ACTION = "sync_action";

    public SyncService() {
        super("SyncService");
    }

    public static void startSyncAction(Context context, int action) {
        context.startService(getSyncIntent(context, action));
    }

    /**
     * AlarmsHandler uses this too, so the retry alarm carries exactly the intent this service
     * handles.
     */
    public static Intent getSyncIntent(Context context, int action) {
        return new Intent(context, SyncService.class).putExtra(EXTRA_SYNC_ACTION, action);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // -1 is the default when the extra is absent, so an intent without sync_action is ignored.
        if (null != intent && intent.getIntExtra(EXTRA_SYNC_ACTION, -1) == 0) {
            register();
        }
    }

    /**
     * On a 2xx answer stores registered=true and starts Ariel; on anything else schedules a retry.
     */
    private void register() {
        Log log = new Log(this, "init");
        try {
            // A missing meta-data bundle or URL key ends in an exception caught below, and so in a
            // retry.
            String registrationUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.zalteza.zapr.REGISTRATION_URL");
            JSONObject body = new JSONObject()
                    .put("package_name", getPackageName())
                    .put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

            HttpURLConnection connection = (HttpURLConnection) new URL(registrationUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the status; a connection failure
            // throws and lands in the catch.
            int responseCode = connection.getResponseCode();
            connection.disconnect();

            // Integer division picks the status class: 200 and 204 give 2, while 400 gives 4 and
            // falls through to the retry.
            if (responseCode / 100 == 2) {
                Utility.insertBoolean(this, "registered", true);
                log.writeLogToFile(TAG, "Device registered");
                // Clears any retry left by an earlier failure, so a stale alarm does not register
                // the device again.
                AlarmsHandler.cancelRegistrationRetryAlarm(this, log);
                AlarmsHandler.delayedStartAriel(this);
                return;
            }
            log.writeLogToFile(TAG, "Registration refused with HTTP " + responseCode);
        } catch (Exception e) {
            log.writeLogToFile(TAG, "Registration failed: " + e);
        }
        // Reached on a non-2xx answer and on any exception, so each failed attempt schedules the
        // next one fifteen minutes later.
        AlarmsHandler.setRegistrationRetryAlarm(this, log);
    }
}
