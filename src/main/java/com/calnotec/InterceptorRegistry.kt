package com.calnotec

import appversion.AppVersionUtil
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import com.platform.usercenter.common.util.AcLogUtil
import packageinfo.PackageInfoUtil

/**
 * The client for one appId, chosen once when it is built: guest mode gets AcGuestClient, an
 * account app that speaks the new IPC gets Forwarder, any other the old account library.
 */
internal class InterceptorRegistry(appId: String) : IAcAccountClient by route(appId) {

    private companion object {
        /** first account app version with the new IPC requests */
        const val NEW_IPC_MIN_VERSION_CODE = 83000L

        fun route(appId: String): IAcAccountClient {
            if (AcAccountManager.isGuest) {
                return AcGuestClient()
            }
            val context = AcAccountManager.getApplicationContext()
            val acVersion = AppVersionUtil.getVersionCode(context, PackageInfoUtil.getPackageName())
            AcLogUtil.i("AcAccountManager", "account app version $acVersion, appId: $appId")
            return if (acVersion >= NEW_IPC_MIN_VERSION_CODE) Forwarder(appId) else OldAccountClient.getInstance()
        }
    }
}
