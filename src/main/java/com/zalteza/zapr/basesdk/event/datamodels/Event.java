/*
 * An immutable event record built through EventBuilder. Its text form is what EventsManager
 * writes: type, action and build time, separated by spaces.
 */
package com.zalteza.zapr.basesdk.event.datamodels;

/**
 * One event of the SDK: its type, its action and when it was built.
 */
public class Event {
    private final String event;
    private final String action;
    private final long time;

    private Event(String event, String action, long time) {
        this.event = event;
        this.action = action;
        this.time = time;
    }

    @Override
    public String toString() {
        return event + " " + action + " " + time;
    }

    public static class EventBuilder {
        private String event;
        private String action;

        public EventBuilder setEvent(String event) {
            this.event = event;
            return this;
        }

        public EventBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public Event buildEventForDebug() {
            // The time is wall-clock milliseconds at build time. Unset fields stay null and print
            // as "null".
            return new Event(event, action, System.currentTimeMillis());
        }
    }
}
