/*
 * Writes the is_sdk_alive flag into the private preferences file named PREFERENCES_NAME; apply
 * returns before the value reaches disk.
 */
package com.zalteza.zapr.basesdk;

import android.content.Context;

/**
 * The base SDK's own state, kept in its SharedPreferences.
 */
public class Util {
    public static final String PREFERENCES_NAME = "zapr_base_sdk";

    public static void setIsSDKAlive(Context context, boolean isAlive) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean("is_sdk_alive", isAlive).apply();
    }
}
