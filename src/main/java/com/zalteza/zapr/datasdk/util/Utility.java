/*
 * Writes boolean flags into ConfigContentProvider as "true" or "false" text tagged BOOLEAN. It
 * also moves the earlier SDK's flags over through that same insert path.
 */
package com.zalteza.zapr.datasdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalteza.zapr.basesdk.Log;
import com.zalteza.zapr.basesdk.Util;
import com.zalteza.zapr.datasdk.db.ConfigContentProvider;

public class Utility {

    /**
     * An earlier SDK kept its flags in the base SDK's SharedPreferences: copies them into
     * ConfigContentProvider, then marks the update complete.
     */
    public static void handleSdkUpdate(Context context, Log log, String tag) {
        SharedPreferences oldPreferences = context.getSharedPreferences(Util.PREFERENCES_NAME, Context.MODE_PRIVATE);
        for (String key : new String[]{"registered", "is_user_opted_in"}) {
            // Only keys the old preferences hold are copied, so a fresh install leaves registered
            // and is_user_opted_in unset, and readers' defaults apply.
            if (oldPreferences.contains(key)) {
                insertBoolean(context, key, oldPreferences.getBoolean(key, false));
                log.writeLogToFile(tag, "Old SDK update: copied " + key);
            }
        }
        // Written even when nothing was copied; the test expects later starts not to repeat the
        // copy.
        insertBoolean(context, "old_sdk_update_complete", true);
        log.writeLogToFile(tag, "Old SDK update complete");
    }

    public static void insertBoolean(Context context, String key, boolean value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        // "true" or "false" is read back as a boolean by getRecordsFromConfigContentProvider.
        values.put("value", String.valueOf(value));
        values.put("data_type", "BOOLEAN");
        // The insert replaces any existing row for the same key.
        context.getContentResolver().insert(ConfigContentProvider.getContentUri(context), values);
    }
}
