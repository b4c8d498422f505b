package com.evvirio.neckmassager.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @description： app 相关
 */

public class AppUtil {

    /**
     * All settings share one private preferences file. Renaming it or the keys below loses stored
     * values.
     */
    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences("APPLICATION_ID_NECK_MASSAGER", Context.MODE_PRIVATE);
    }

    public static String getLastDeviceMac(Context context) {
        // Null until a device has connected once.
        return getSharedPrefs(context).getString("LAST_DEVICE_MAC", null);
    }

    public static void setLastDeviceMac(Context context, String value) {
        // apply writes to disk in the background. The new value can be read back at once.
        getSharedPrefs(context).edit().putString("LAST_DEVICE_MAC", value).apply();
    }

    public static boolean getMute(Context context) {
        return getSharedPrefs(context).getBoolean("MUTE", false);
    }

    public static void setMute(Context context, boolean mute) {
        getSharedPrefs(context).edit().putBoolean("MUTE", mute).apply();
    }
}
