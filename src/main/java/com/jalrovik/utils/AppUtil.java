/*
 * Offers static helpers built around one process-wide application context. setContext must run
 * before any method that calls getAppContext, or those methods throw IllegalAccessError. The
 * version code and name are cached in static fields after the first successful lookup. A channel
 * lock comes from a semaphore on the application companion and is taken with a five-second
 * timeout. The wallet version is read by querying a content provider for a JSON string and parsing
 * its versionCode field.
 */
package com.jalrovik.utils;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.oplus.cardigitalkey.DKFApplication;

import java.util.concurrent.TimeUnit;

import com.oplus.cardigitalkey.utils.Logger2;
import app.report.DigitalKeyStatistics;

public final class AppUtil {

    private static final String TAG = "AppUtil";
    private static final String WALLET_CONTENT_URL = "content://com.jalrovik.wallet.cfg/dkf/car/info";

    /**
     * Gson target: only versionCode is mapped, as a string, and any other JSON fields are ignored.
     */
    static class WalletInfo {
        String versionCode;
    }

    private static Context mAppContext;
    /**
     * -1 and "" mean "not loaded yet"; a failed lookup leaves them unchanged, so the next call
     * tries again.
     */
    private static int sAppVersionCode = -1;
    private static String sAppVersionName = "";

    /**
     * Returns TRUE when a permit is obtained within 5000 ms and FALSE on timeout, interruption or
     * another Exception; the IllegalAccessError from an unset context is an Error, so it is not
     * caught and propagates.
     */
    public static Boolean acquireChannelLock(String tag) {
        try {
            Context appContext = getAppContext();
            DKFApplication.Companion companion = DKFApplication.Companion;
            DigitalKeyStatistics.DigitalKeyMessageStatistics.reportKeyMessage(appContext, "", "", tag + " channelLock.acquire() " + companion.getSemaphore().availablePermits());
            return Boolean.valueOf(companion.getSemaphore().tryAcquire(5000L, TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            DigitalKeyStatistics.DigitalKeyMessageStatistics.reportKeyMessage(getAppContext(), "", "", tag + e.getMessage());
            return Boolean.FALSE;
        }
    }

    public static Context getAppContext() {
        Context context = mAppContext;
        if (context != null) {
            return context;
        }
        throw new IllegalAccessError("application context has not set!");
    }

    public static final int getAppVersionCode(Context context) {
        if (-1 == sAppVersionCode) {
            PackageManager packageManager = context.getPackageManager();
            try {
                sAppVersionCode =  packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sAppVersionCode;
    }

    public static final String getAppVersionName(Context context) {
        if (TextUtils.isEmpty(sAppVersionName)) {
            PackageManager packageManager = context.getPackageManager();
            try {
                // Keeps the part before the first '-', so "2.3.1-beta" becomes "2.3.1"; a null
                // versionName throws inside the try, and the cached value stays empty.
                sAppVersionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName.split("-")[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sAppVersionName;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static final String getPhoneBrand(Context context) {
        return Build.BRAND;
    }

    public static String getProcessName() {
        return Application.getProcessName();
    }

    public static String getWalletContentInfo() {
        Uri uri = Uri.parse(WALLET_CONTENT_URL);
        ContentResolver cr = getAppContext().getContentResolver();
        // The provider may return null, and then the method returns "".
        Cursor cusror = cr.query(uri,null, null, null, null);
        String info="";
        if(cusror != null) {
            // Each row overwrites info, so the last row's value wins; with zero rows the result
            // stays "".
            for (cusror.moveToFirst();!cusror.isAfterLast();cusror.moveToNext()) {
                info = cusror.getString(cusror.getColumnIndex("WALLET_INFO_OBJECT"));
            }

            cusror.close();
        }
        return info;
    }


    public static int getWalletVersionCode() {
        String info = getWalletContentInfo();
        Logger2.log(TAG, "wallet content info: " + info);
        try {
            Gson gson = new Gson();
            // An empty info string makes Gson return null, which leads to 0; {"versionCode":"120"}
            // gives 120, while a value such as "12a" fails parseInt and also gives 0.
            WalletInfo walletInfo = gson.fromJson(info, WalletInfo.class);
            if (walletInfo != null && walletInfo.versionCode!= null) {
                return Integer.parseInt(walletInfo.versionCode);
            }
        } catch (NumberFormatException ignored) {
        } catch (JsonSyntaxException ignored) {}
            return 0;
    }

    public static void releaseChannelLock(String tag) {
        try {
            DKFApplication.Companion companion = DKFApplication.Companion;
            // Releases only when no permit is free, so a call made while a permit is already
            // available does nothing and reports nothing.
            if (companion.getSemaphore().availablePermits() < 1) {
                companion.getSemaphore().release();
                DigitalKeyStatistics.DigitalKeyMessageStatistics.reportKeyMessage(getAppContext(), "", "", tag + " channelLock.release() " + companion.getSemaphore().availablePermits());
            }
        } catch (Exception e) {
            DigitalKeyStatistics.DigitalKeyMessageStatistics.reportKeyMessage(getAppContext(), "", "", tag + e.getMessage());
        }
    }

    public static void setContext(Context context) {
        // Stores the application context rather than the context passed in, so an activity passed
        // here is not held in a static field.
        mAppContext = context.getApplicationContext();
    }
}
