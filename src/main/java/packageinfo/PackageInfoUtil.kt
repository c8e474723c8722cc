package packageinfo

import com.calnotec.ApkUtils

object PackageInfoUtil {
    private const val OPEN_PROVIDER_AUTHORITY = "com.usercenter.authorities.provider.open"

    /**
     * The account app's package: the one that publishes the open account provider; "" when no app
     * does.
     */
    @JvmStatic
    fun getPackageName(): String {
        val context = ApkUtils.appContext ?: return ""
        return context.packageManager
            .resolveContentProvider(OPEN_PROVIDER_AUTHORITY, 0)
            ?.packageName ?: ""
    }
}
