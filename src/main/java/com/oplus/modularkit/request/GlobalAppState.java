/*
 * Holds process-wide static state: the AppConfig and its Context, set together by initConfig, and
 * the HostConfig, set separately. All three start null, so each getter returns null until its
 * setter has run.
 */
package com.oplus.modularkit.request;

import android.content.Context;

import com.oplus.modularkit.request.app.AppConfig;
import com.oplus.modularkit.request.app.HostConfig;

/**
 * 全局环境獲取类
 *
 */

public class GlobalAppState {
    private static Context context;
    private static AppConfig appConfig;
    private static HostConfig hostConfig;

    public static AppConfig getAppConfig() {
        return appConfig;
    }

    public static void initConfig(AppConfig appConfig){
        // The Context is read from the config before the config is stored, so appConfig must not
        // be null here.
        GlobalAppState.context = appConfig.getContext();
        setAppConfig(appConfig);
    }

    public static void setHostConfig(HostConfig config) {
        hostConfig = config;
    }

    private static void setAppConfig(AppConfig config) {
        appConfig = config;
    }

    public static Context getContext() {
        return context;
    }

    public static HostConfig getHostConfig() {
        return hostConfig;
    }
}
