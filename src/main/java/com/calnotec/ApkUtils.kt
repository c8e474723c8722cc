/*
 * Keeps one application-wide Context, set up once by init together with registering the
 * ForegroundMonitor lifecycle callbacks, and reads a package's manifest meta-data through
 * PackageManager.
 */
package com.calnotec

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.platform.usercenter.common.util.AcLogUtil

object ApkUtils {
    var appContext: Context? = null
        private set

    // 仅首次调用时保存应用 Context 并注册前台监听
    @JvmStatic
    fun init(context: Context) {
        // Only the first call stores the application Context and registers the callbacks; later
        // calls, even with another Context, change nothing.
        if (appContext == null) {
            appContext = context.applicationContext
            (appContext as Application).registerActivityLifecycleCallbacks(
                ForegroundMonitor.getInstance().lifecycleCallbacks
            )
            AcLogUtil.i("AcProcessForegroundMonitor", "register")
            AcLogUtil.i("AcApkUtils", "initContext")
        }
    }

    @JvmStatic
    fun getMetaData(context: Context, pkgName: String?): Bundle? {
        var bundle: Bundle? = null
        // A null or empty package name, or any lookup failure, is logged and gives a null Bundle.
        if (pkgName != null && !pkgName.isEmpty()) {
            try {
                val info =
                    context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA)
                bundle = info.metaData
            } catch (e: Throwable) {
                AcLogUtil.e("AcApkUtils", "getMetaInfo error: $e")
            }
        } else {
            AcLogUtil.e("AcApkUtils", "getMetaInfo error: pkgName is null")
        }

        return bundle
    }
}
