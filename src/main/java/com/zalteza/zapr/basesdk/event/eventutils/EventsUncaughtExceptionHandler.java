/*
 * A process-wide uncaught exception handler that records a crash event through EventsManager, then
 * defers to whichever handler was the default when the instance was built.
 */
package com.zalteza.zapr.basesdk.event.eventutils;

import android.content.Context;

import com.zalteza.zapr.basesdk.event.EventsManager;
import com.zalteza.zapr.basesdk.event.datamodels.Event;

/**
 * Logs an uncaught exception as an event, then hands it to the default handler that was set
 * before this one, so the app still crashes as it would have.
 */
public class EventsUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static EventsUncaughtExceptionHandler instance;

    private final Context appContext;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private EventsUncaughtExceptionHandler(Context appContext, Thread.UncaughtExceptionHandler previousHandler) {
        this.appContext = appContext;
        this.previousHandler = previousHandler;
    }

    /**
     * One handler for the application, so installing it again does not chain it to itself.
     */
    public static synchronized EventsUncaughtExceptionHandler getInstance(Context context) {
        if (null == instance || instance.appContext != context.getApplicationContext()) {
            // The default handler is read here, at construction, so the instance must be fetched
            // before it is installed as the default; later calls with the same context reuse that
            // captured handler.
            instance = new EventsUncaughtExceptionHandler(context.getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler());
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The event is written before delegating because the previous handler may end the process.
        // The action is the throwable's toString, e.g. "java.lang.RuntimeException: boom".
        EventsManager.getInstance(appContext).logEvent(new Event.EventBuilder().setEvent("crash").setAction(String.valueOf(throwable)).buildEventForDebug());
        // With no earlier handler, the exception is only logged.
        if (null != previousHandler) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
