/*
 * Reads and writes the app's small persisted settings, the last connected device MAC and the mute
 * flag, in one private SharedPreferences file.
 */
package com.evvirio.neckmassager.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvirio.neckmassager.config.AppConfig;

/**
 * @description： app 相关
 */

public class AppUtil {

    /**
     * The file is named by AppConfig.APPLICATION_ID, so every getter and setter here shares the
     * same store.
     */
    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(AppConfig.APPLICATION_ID, Context.MODE_PRIVATE);
    }

    public static String getLastDeviceMac(Context context) {
        // Returns null until a MAC has been saved.
        return getSharedPrefs(context).getString(AppConfig.LAST_DEVICE_MAC, null);
    }

    public static void setLastDeviceMac(Context context, String value) {
        // apply() updates memory at once and writes to disk in the background.
        getSharedPrefs(context).edit().putString(AppConfig.LAST_DEVICE_MAC, value).apply();
    }

    public static boolean getMute(Context context) {
        // Defaults to false (not muted) when never set.
        return getSharedPrefs(context).getBoolean(AppConfig.MUTE, false);
    }

    public static void setMute(Context context, boolean mute) {
        getSharedPrefs(context).edit().putBoolean(AppConfig.MUTE, mute).apply();
    }
}
