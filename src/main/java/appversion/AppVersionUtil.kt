package appversion

import android.content.Context

object AppVersionUtil {
    /**
     * "" when the package is not installed.
     */
    @JvmStatic
    fun getVersionName(context: Context, pkgName: String): String = try {
        context.packageManager.getPackageInfo(pkgName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * 0 when the package is not installed.
     */
    @JvmStatic
    fun getVersionCode(context: Context, pkgName: String): Long = try {
        context.packageManager.getPackageInfo(pkgName, 0).longVersionCode
    } catch (e: Exception) {
        0L
    }
}
