/*
 * Robolectric tests that drive BaseZapr's public calls and check the results in shared stores:
 * ConfigContentProvider rows, the log files, alarms in the shadow AlarmManager, services started
 * on the app, and a local HTTP server that answers registration. BaseZapr's queued work runs on
 * executorService, so tests call waitForQueuedWork before asserting. Ariel and SyncService are
 * built with Robolectric controllers, which run their start and intent handling synchronously on
 * the test thread.
 */
package com.zalteza.zapr.datasdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;
import com.zalteza.zapr.datasdk.handlers.AlarmsHandler;
import com.zalteza.zapr.datasdk.services.Ariel;
import com.zalteza.zapr.datasdk.services.SyncService;
import com.zalteza.zapr.datasdk.util.Utility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BaseZaprTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own BaseZapr
     * on the Robolectric application.
     */
    private final BaseZapr zapr = new BaseZapr(app);
    private HttpServer server;

    @After
    public void stopServer() {
        if (null != server) {
            server.stop(0);
        }
    }

    private void waitForQueuedWork() throws Exception {
        // Blocks until an empty task submitted after the calls under test has run. This covers
        // earlier work only if the executor runs tasks one at a time, in order.
        zapr.executorService.submit(() -> { }).get();
    }

    private Bundle read(String... keys) {
        return ConfigContentProvider.getRecordsFromConfigContentProvider(app, app.getContentResolver(), keys);
    }

    private String readLog(String name) throws Exception {
        // Reads files/<name>.log as a whole; it throws if nothing was ever written to that file.
        return Files.readString(new File(app.getFilesDir(), name + ".log").toPath());
    }

    private Intent scheduledAlarm(Class<?> service) {
        // Returns the saved intent of the first scheduled alarm that targets the given service
        // class, or null. Cancelled alarms are no longer listed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Points the manifest's registration URL at a local server that answers with the given status. */
    private StringBuilder startRegistrationServer(int status) throws Exception {
        StringBuilder received = new StringBuilder();
        // Port 0 lets the system pick a free port, read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/register", exchange -> {
            received.append(new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends the status with no body, so the client sees only the code.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Puts the URL into the package meta-data that SyncService reads, so registration reaches
        // this server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("com.zalteza.zapr.REGISTRATION_URL", "http://localhost:" + server.getAddress().getPort() + "/register");
        return received;
    }

    @Test
    public void optOutAndOptInToggleTheStoredFlag() throws Exception {
        // The test expects a fresh app to read as opted in and not alive.
        assertTrue(zapr.isOptedIn());
        assertFalse(zapr.isSdkAlive());

        zapr.optOut();
        waitForQueuedWork();
        assertFalse(zapr.isOptedIn());
        // Opting out also sends Ariel the OPT_OUT action, so a running instance stops.
        assertEquals("z.service.action.OPT_OUT", shadowOf(app).getNextStartedService().getAction());

        zapr.optIn();
        waitForQueuedWork();
        assertTrue(zapr.isOptedIn());
    }

    @Test
    public void killSdkStopsArielOnlyWhenAlive() throws Exception {
        // With is_sdk_alive unset, killSdk is expected to start no service.
        zapr.killSdk();
        waitForQueuedWork();
        assertNull(shadowOf(app).getNextStartedService());

        // Marks the SDK alive directly in the provider, so the second killSdk has something to
        // stop.
        Utility.insertBoolean(app, "is_sdk_alive", true);
        zapr.killSdk();
        waitForQueuedWork();
        assertFalse(zapr.isSdkAlive());
        assertEquals("z.service.action.KILL_SDK", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void enableSdkInForegroundStoresOnlyValidDetails() throws Exception {
        NotificationDetails details = new NotificationDetails("zapr", "Zapr", 7, 42, "com.app.Main", "Running");
        zapr.enableSdkInForeground(details);
        waitForQueuedWork();
        Bundle stored = read("CHANNEL_ID", "CHANNEL_NAME", "NOTIFICATION_ID_FOREGROUND", "NOTIFICATION_ICON",
                "NOTIFICATION_ACTION_ACTIVITY", "NOTIFICATION_TEXT", "SHOULD_RUN_IN_FOREGROUND");
        assertEquals("zapr", stored.getString("CHANNEL_ID"));
        assertEquals("Zapr", stored.getString("CHANNEL_NAME"));
        assertEquals(7, stored.getInt("NOTIFICATION_ID_FOREGROUND"));
        assertEquals(42, stored.getInt("NOTIFICATION_ICON"));
        assertEquals("com.app.Main", stored.getString("NOTIFICATION_ACTION_ACTIVITY"));
        assertEquals("Running", stored.getString("NOTIFICATION_TEXT"));
        assertTrue(stored.getBoolean("SHOULD_RUN_IN_FOREGROUND"));

        // Details with an empty channel id and no activity or text are expected to switch
        // foreground mode off rather than keep the earlier setting; the default of true shows the
        // row exists and is false.
        zapr.enableSdkInForeground(new NotificationDetails("", "Zapr", 7, 42, null, null));
        waitForQueuedWork();
        assertFalse(read("SHOULD_RUN_IN_FOREGROUND").getBoolean("SHOULD_RUN_IN_FOREGROUND", true));

        // A valid call and then a null call are queued back to back, and the later null wins,
        // which shows the calls run in submission order.
        zapr.enableSdkInForeground(details);
        zapr.enableSdkInForeground(null);
        waitForQueuedWork();
        assertFalse(read("SHOULD_RUN_IN_FOREGROUND").getBoolean("SHOULD_RUN_IN_FOREGROUND", true));
    }

    @Test
    public void startOnRegisteredDeviceCarriesOldFlagOverOnceAndSchedulesAriel() throws Exception {
        // Unlike apply, commit has written the old flag when it returns, before start reads it.
        app.getSharedPreferences(Util.PREFERENCES_NAME, 0).edit().putBoolean("registered", true).commit();
        // Presets a retry alarm so the test can check that start on a registered device cancels
        // it.
        AlarmsHandler.setRegistrationRetryAlarm(app, new Log(app, "init"));

        zapr.start();
        waitForQueuedWork();
        Bundle state = read("registered", "old_sdk_update_complete", "is_sdk_alive");
        assertTrue(state.getBoolean("registered") && state.getBoolean("old_sdk_update_complete") && state.getBoolean("is_sdk_alive"));
        assertNotNull(scheduledAlarm(Ariel.class));
        assertNull(scheduledAlarm(SyncService.class));
        // No SyncService start means a registered device is not registered again.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(readLog("events").contains("data data_sdk_start"));

        // Flipping the old flag and starting again checks that the copy runs once: registered
        // stays true in the provider.
        app.getSharedPreferences(Util.PREFERENCES_NAME, 0).edit().putBoolean("registered", false).commit();
        zapr.start();
        waitForQueuedWork();
        assertTrue(read("registered").getBoolean("registered"));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        // Installed before start so that the SDK's handler captures this recorder as its previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn[0] = throwable);
        try {
            zapr.start();
            RuntimeException crash = new RuntimeException("boom");
            // Calls the installed default handler directly on this thread instead of throwing, so
            // the test keeps running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn[0]);
            assertTrue(readLog("events").contains("crash java.lang.RuntimeException: boom"));
        } finally {
            // Restores the JVM-wide handler so later tests do not inherit the SDK's.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void arielFromTheAlarmRunsInTheForegroundOnlyWhenEnabled() throws Exception {
        // Marking the device registered lets start skip registration and schedule Ariel directly.
        Utility.insertBoolean(app, "registered", true);
        zapr.start();
        waitForQueuedWork();
        // Uses the intent the alarm would deliver, so Ariel runs as it would when the alarm fires.
        Intent alarmIntent = scheduledAlarm(Ariel.class);
        // Foreground mode is not enabled yet, so Ariel keeps running with no notification.
        Ariel background = Robolectric.buildService(Ariel.class, alarmIntent).create().startCommand(0, 1).get();
        assertNull(shadowOf(background).getLastForegroundNotification());
        assertFalse(shadowOf(background).isStoppedBySelf());

        // A framework drawable id is used so that the icon resolves.
        zapr.enableSdkInForeground(new NotificationDetails("zapr", "Zapr", 7, android.R.drawable.ic_dialog_info, "com.app.Main", "Running"));
        waitForQueuedWork();
        // A new Ariel instance rereads the config, which now has SHOULD_RUN_IN_FOREGROUND set.
        Ariel foreground = Robolectric.buildService(Ariel.class, alarmIntent).create().startCommand(0, 1).get();
        Notification notification = shadowOf(foreground).getLastForegroundNotification();
        assertEquals(7, shadowOf(foreground).getLastForegroundNotificationId());
        assertEquals("zapr", notification.getChannelId());
        assertEquals("Zapr", app.getSystemService(NotificationManager.class).getNotificationChannel("zapr").getName());
        assertEquals("Running", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The tap intent must target the activity class name given in the details.
        assertEquals("com.app.Main", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void arielStopsOnKillAndAfterOptOut() throws Exception {
        // The SDK is alive and, with is_user_opted_in unset, opted in by default, so the first
        // start keeps Ariel running.
        Utility.insertBoolean(app, "is_sdk_alive", true);
        ServiceController<Ariel> running = Robolectric.buildService(Ariel.class).create().startCommand(0, 1);
        assertFalse(shadowOf(running.get()).isStoppedBySelf());
        zapr.killSdk();
        // Feeds the KILL_SDK intent that killSdk started into the same running service, as a
        // second startService would.
        running.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(running.get()).isStoppedBySelf());

        // Waits for killSdk's queued work before marking the SDK alive again, so that work cannot
        // overwrite the new value.
        waitForQueuedWork();
        Utility.insertBoolean(app, "is_sdk_alive", true);
        zapr.optOut();
        waitForQueuedWork();
        // A fresh Ariel with no action still stops, because the opt-out is read from the provider.
        assertTrue(shadowOf(Robolectric.buildService(Ariel.class).create().startCommand(0, 1).get()).isStoppedBySelf());
    }

    @Test
    public void startOnUnregisteredDeviceRegistersAndSchedulesAriel() throws Exception {
        StringBuilder received = startRegistrationServer(200);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        zapr.start();
        waitForQueuedWork();
        // start only queues the SyncService intent; it is handled by hand below, so Ariel is not
        // scheduled yet.
        Intent syncIntent = shadowOf(app).getNextStartedService();
        assertNull(scheduledAlarm(Ariel.class));

        // handleIntent runs onHandleIntent on the test thread, so the HTTP call finishes before
        // the asserts.
        Robolectric.buildIntentService(SyncService.class, syncIntent).create().handleIntent();
        JSONObject body = new JSONObject(received.toString());
        assertEquals(app.getPackageName(), body.getString("package_name"));
        assertEquals("device-1", body.getString("device_id"));
        assertTrue(read("registered").getBoolean("registered"));
        assertNotNull(scheduledAlarm(Ariel.class));
    }

    @Test
    public void refusedOrFailedRegistrationSchedulesRetry() throws Exception {
        // A 400 makes register log the refusal and set the retry alarm.
        startRegistrationServer(400);
        Robolectric.buildIntentService(SyncService.class, SyncService.getSyncIntent(app, 0)).create().handleIntent();
        // containsKey tells a missing row from a stored false: a refusal writes no registered row.
        assertFalse(read("registered").containsKey("registered"));
        Intent retryIntent = scheduledAlarm(SyncService.class);
        assertNotNull(retryIntent);

        // With the server gone, the connection fails, so the exception path must also schedule a
        // retry. The earlier alarm is cancelled first, so the assertion below sees only the new
        // one.
        server.stop(0);
        AlarmsHandler.cancelRegistrationRetryAlarm(app, new Log(app, "init"));
        // Runs the retry alarm's own intent, which shows that it carries action 0.
        Robolectric.buildIntentService(SyncService.class, retryIntent).create().handleIntent();
        assertFalse(read("registered").containsKey("registered"));
        assertNotNull(scheduledAlarm(SyncService.class));
    }
}
