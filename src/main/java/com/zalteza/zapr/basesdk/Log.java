/*
 * Sends SDK messages to logcat above one process-wide minimum level, and appends timestamped lines
 * to a per-name file in the app's files directory. The static methods share logLevel, while each
 * instance owns one file. Until checkAndSetOnDeviceLogLevel runs, only ERROR messages reach
 * logcat.
 */
package com.zalteza.zapr.basesdk;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * The SDK's logcat output, filtered by the level set on the device for TAG, and its log files in
 * the app's files dir.
 */
public class Log {
    private static final String TAG = "ZAPR";
    /**
     * Starts at ERROR, so v and d print nothing until the device level has been checked.
     */
    private static int logLevel = android.util.Log.ERROR;

    private final File logFile;

    public Log(Context context, String name) {
        // For the name "events" this is files/events.log. FileWriter creates the file on the first
        // write, not here.
        logFile = new File(context.getFilesDir(), name + ".log");
    }

    /**
     * Prints from VERBOSE or DEBUG when the device allows that level for TAG
     * (setprop log.tag.ZAPR VERBOSE), else errors only.
     */
    public static void checkAndSetOnDeviceLogLevel(Context context) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE)) {
            logLevel = android.util.Log.VERBOSE;
        } else if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
            logLevel = android.util.Log.DEBUG;
        } else {
            logLevel = android.util.Log.ERROR;
        }
    }

    public static void v(String tag, String message) {
        print(android.util.Log.VERBOSE, tag, message);
    }

    public static void d(String tag, String message) {
        print(android.util.Log.DEBUG, tag, message);
    }

    public static void e(String tag, String message) {
        print(android.util.Log.ERROR, tag, message);
    }

    public static void printStackTrace(Throwable throwable) {
        e(TAG, android.util.Log.getStackTraceString(throwable));
    }

    private static void print(int level, String tag, String message) {
        // Android levels ascend from VERBOSE through DEBUG to ERROR. With logLevel at DEBUG, a
        // DEBUG or ERROR message prints and a VERBOSE one does not.
        if (level >= logLevel) {
            // android.util.Log throws on a null message.
            android.util.Log.println(level, tag, String.valueOf(message));
        }
    }

    public void writeLogToFile(String tag, String message) {
        // Append mode keeps earlier lines, and the writer is closed after every line. A failed
        // write is reported to logcat at ERROR instead of being thrown to the caller.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(new Date() + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            e(TAG, "Error writing to " + logFile + ": " + e.getMessage());
        }
    }
}
