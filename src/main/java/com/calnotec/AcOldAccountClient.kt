/*
 * Adapts the account client interface to an older account agent. Both token requests go to the
 * same asynchronous token call on OldAccountClient's shared instance. switchEnv works in order: it
 * first sets the default network environment on AcNetworkManager, then builds a new
 * AccountAgentClient config with the mapped environment and the oversea flag, and reinitialises
 * the agent with it.
 */
package com.calnotec

import com.heytap.usercenter.accountsdk.AccountAgentClient
import com.heytap.usercenter.accountsdk.AccountSDKConfig
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import com.platform.usercenter.common.net.AcNetworkManager
import com.platform.usercenter.common.util.AcLogUtil
import packageinfo.PackageInfoUtil
import appversion.AppVersionUtil
import network.NetworkStateUtil
import oversea.OverseaFlags

abstract class AcOldAccountClient : IAcAccountClient {

    /**
     * log tag
     */
    private val logTag = this::class.java.simpleName

    /**
     * @see OldAccountClient.getAccountTokenAsync
     */
    override fun getH5Token(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        AcLogUtil.i(logTag, "getH5Token")
        // Same call as getSdkToken, so H5 and SDK token requests get the same kind of token.
        OldAccountClient.getInstance().getAccountTokenAsync(callback)
    }

    /**
     * @see OldAccountClient.getAccountTokenAsync
     */
    override fun getSdkToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        AcLogUtil.i(logTag, "getSdkToken")
        OldAccountClient.getInstance().getAccountTokenAsync(callback)
    }

    override fun switchEnv(envType: Int, overseaOp: Boolean?): Boolean {
        AcLogUtil.i(logTag, "switchEnv to $envType , $overseaOp")
        var resolvedOverseaOp = overseaOp
        // When the caller passes null, the oversea flag is worked out from the device state.
        if (null == overseaOp) {
            val context = AcAccountManager.getApplicationContext()
            // oversea OP only when all checks pass and the installed version code is at least 82800
            val isOverseaOp = NetworkStateUtil.isNetworkAvailable(context) &&
                OverseaFlags.isOversea &&
                AppVersionUtil.getVersionCode(context, PackageInfoUtil.getPackageName()) >= 82800
            AcLogUtil.i(logTag, "set isOverseaOp $isOverseaOp")
            // The computed flag is kept so the agent config below gets the same value that was
            // given to the network manager.
            resolvedOverseaOp = isOverseaOp
            AcNetworkManager.instance.setDefaultEnv(envType, isOverseaOp)
        } else {
            AcNetworkManager.instance.setDefaultEnv(envType, overseaOp)
        }

        // Maps envType to an agent environment: for example, 2 gives ENV_TEST_3, while 0, 5 or any
        // negative value falls to ENV_RELEASE.
        val envNew = when (envType) {
            1 -> AccountSDKConfig.ENV.ENV_TEST_1
            2 -> AccountSDKConfig.ENV.ENV_TEST_3
            3 -> AccountSDKConfig.ENV.ENV_DEV
            4 -> AccountSDKConfig.ENV.ENV_PRE
            else -> AccountSDKConfig.ENV.ENV_RELEASE
        }
        AcLogUtil.i("AcOldAccountClient", "switchEnv to $envNew, isOpOverSea: $overseaOp")
        // The builder starts from the agent's current config and sets only the environment and the
        // oversea flag.
        val config = AccountAgentClient.get().config.newBuilder().env(envNew).setOverseaOp(resolvedOverseaOp).create()
        AccountAgentClient.get().init(config)
        // Returns false on every path, whatever the outcome of the steps above.
        return false
    }

}
