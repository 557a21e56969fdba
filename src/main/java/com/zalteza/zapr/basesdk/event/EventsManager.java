/*
 * Caches one events writer per application context and appends each event's text form to
 * events.log through a Log instance.
 */
package com.zalteza.zapr.basesdk.event;

import android.content.Context;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.event.datamodels.Event;

/**
 * Writes the SDK's events, a line each, to the events log file.
 */
public class EventsManager {
    private static EventsManager instance;

    private final Context appContext;
    private final Log eventsLog;

    private EventsManager(Context appContext) {
        this.appContext = appContext;
        eventsLog = new Log(appContext, "events");
    }

    /**
     * One instance for the application; null for a null context.
     */
    public static synchronized EventsManager getInstance(Context context) {
        if (null == context) {
            return null;
        }
        // Compares contexts by identity, so any context of the same app reuses the instance, while
        // a different application context replaces it and its log.
        if (null == instance || instance.appContext != context.getApplicationContext()) {
            instance = new EventsManager(context.getApplicationContext());
        }
        return instance;
    }

    public void logEvent(Event event) {
        eventsLog.writeLogToFile("EVENT", event.toString());
    }
}
