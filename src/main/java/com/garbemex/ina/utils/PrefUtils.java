/*
 * Thin static getters and setters over a single private SharedPreferences file, one pair per value
 * type; every setter writes one key.
 */
package com.garbemex.ina.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbemex.ina.constants.AppConfig;

/**
 * アプリの SharedPreferences（AppConfig.PREF_NAME）を読み書きします。
 * Application、Activity、Context のどれを渡しても同じファイルを使います。
 */
public class PrefUtils {

    private static SharedPreferences getPref(Context context) {
        // Android returns the same SharedPreferences object for the same name within a process, so
        // fetching it on every call is cheap.
        return context.getSharedPreferences(AppConfig.PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getPrefString(String key, String defaultValue, Context context) {
        return getPref(context).getString(key, defaultValue);
    }

    public static void setPrefString(String key, String value, Context context) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        getPref(context).edit().putString(key, value).apply();
    }

    public static int getPrefInt(String key, int defaultValue, Context context) {
        return getPref(context).getInt(key, defaultValue);
    }

    public static void setPrefInt(String key, int value, Context context) {
        getPref(context).edit().putInt(key, value).apply();
    }

    public static boolean getPrefBoolean(String key, boolean defaultValue, Context context) {
        return getPref(context).getBoolean(key, defaultValue);
    }

    public static void setPrefBoolean(String key, boolean value, Context context) {
        getPref(context).edit().putBoolean(key, value).apply();
    }
}
