/*
 * Serves the config table through a ContentProvider backed by SQLite. Every value is stored as
 * text with a data_type tag, and getRecordsFromConfigContentProvider turns the text back into
 * Bundle types. Callers get the URI from getContentUri, and the ContentResolver routes their calls
 * here. The uri argument never selects a row: every call acts on the one table.
 */
package com.zalteza.zapr.datasdk.db;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collections;

/**
 * Holds the SDK's state in one SQLite table of (key, value, data_type) rows, one row per key.
 */
public class ConfigContentProvider extends ContentProvider {
    private static final String TABLE = "config";

    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database; the file and table are created on the
        // first getReadableDatabase or getWritableDatabase call.
        dbHelper = new SQLiteOpenHelper(getContext(), "zapr_config.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT, data_type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Null when the app's manifest declares no ConfigContentProvider.
     */
    public static Uri getContentUri(Context context) {
        try {
            String authority = context.getPackageManager().getProviderInfo(new ComponentName(context, ConfigContentProvider.class), 0).authority;
            return Uri.parse("content://" + authority + "/" + TABLE);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Each asked key that has a row, typed by its data_type; null when there is no provider.
     * BOOLEAN reads "true" as well as "1", the form SQLite gives a Java boolean.
     */
    public static Bundle getRecordsFromConfigContentProvider(Context context, ContentResolver contentResolver, String[] keys) {
        Uri uri = getContentUri(context);
        if (null == uri) {
            return null;
        }
        Bundle bundle = new Bundle();
        // Builds one placeholder per key, e.g. three keys give "key IN (?,?,?)", so the keys are
        // bound as arguments rather than spliced into the SQL.
        String selection = "key IN (" + TextUtils.join(",", Collections.nCopies(keys.length, "?")) + ")";
        // Keys with no row are absent from the bundle, so callers' getBoolean defaults apply.
        // Because key is the primary key, each key appears at most once.
        try (Cursor cursor = contentResolver.query(uri, new String[]{"key", "value", "data_type"}, selection, keys, null)) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(0);
                String value = cursor.getString(1);
                switch (cursor.getString(2)) {
                    case "BOOLEAN":
                        // Any other text, including "false" or null, gives false.
                        bundle.putBoolean(key, "true".equals(value) || "1".equals(value));
                        break;
                    case "INT":
                        // A non-numeric value throws NumberFormatException out of this method.
                        bundle.putInt(key, Integer.parseInt(value));
                        break;
                    default:
                        bundle.putString(key, value);
                }
            }
        }
        return bundle;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Replaces any earlier row of the same key.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE removes the row with the same key before writing, so inserting a key
        // twice leaves the last value.
        dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return Uri.withAppendedPath(uri, values.getAsString("key"));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
