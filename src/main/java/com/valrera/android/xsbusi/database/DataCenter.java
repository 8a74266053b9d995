/*
 * Reads and writes string and int values in a private SharedPreferences file named "xsbusi"; all
 * members are static.
 */
package com.valrera.android.xsbusi.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's saved values, in the app's SharedPreferences.
 */
public class DataCenter {
    private static SharedPreferences prefs;

    /**
     * Must run before any get or put, since until then prefs is null and every accessor throws
     * NullPointerException.
     */
    public static void init(Context context) {
        prefs = context.getSharedPreferences("xsbusi", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply() writes to disk in the background, but a following get already sees the new
        // value.
        prefs.edit().putString(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
