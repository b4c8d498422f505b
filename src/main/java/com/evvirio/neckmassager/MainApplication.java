/*
 * Application startup hook that registers the Iconics icon fonts and then starts the
 * crash-catching utility, both with the application context.
 */
package com.evvirio.neckmassager;

import androidx.multidex.MultiDexApplication;

import com.evvirio.neckmassager.util.CrashCatchUtil;
import com.mikepenz.iconics.Iconics;

public class MainApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // 注册图标字体
        Iconics.init(getApplicationContext());
        // Runs after super.onCreate so the application context is ready before the crash handler
        // is set up.
        CrashCatchUtil.getInstance().init(getApplicationContext());
    }

}
