package com.platform.usercenter.account.ams

import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.os.Looper
import com.heytap.usercenter.accountsdk.UserCenterService
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK keeps its state per process (first init wins), so its cases share one test.
 */
@RunWith(RobolectricTestRunner::class)
class AcAccountSdkTest {

    private fun token(client: IAcAccountClient): AcApiResponse<AcAccountToken> {
        val out = CompletableFuture<AcApiResponse<AcAccountToken>>()
        client.getAccountTokenAsync { out.complete(it) }
        return out.get(5, TimeUnit.SECONDS)
    }

    @Test
    fun bothClientsAnswerFromTheSignedInUserAndHearTheLogout() {
        val context = RuntimeEnvironment.getApplication()
        AcAccountManager.init(context, AcAccountConfig.Builder().setAppId("t").setAppKey("k").create())
        AcAccountManager.init(context, AcAccountConfig.Builder().setAppId("fw").setAppKey("k").create())
        // no account app with the new IPC: the old account library's client
        val old = AcAccountManager.getClient("t")
        assertEquals(ResponseEnum.ERROR_NOT_AUTH.code, token(old).code)

        val user = UserCenterService.signIn("4200001234")
        assertEquals(user.token, token(old).data?.accessToken)
        val info = CompletableFuture<AcApiResponse<AcAccountInfo>>()
        old.getAccountInfo { info.complete(it) }
        assertEquals("4200001234", info.get(5, TimeUnit.SECONDS).data?.ssoid)

        // an account app new enough for the IPC requests, found by its open provider
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.usercenter.app"; longVersionCode = 83000L })
        pm.addOrUpdateProvider(ProviderInfo().apply {
            authority = "com.usercenter.authorities.provider.open"; packageName = "com.usercenter.app"; name = "Open"
        })
        val fw = AcAccountManager.getClient("fw")
        assertEquals(user.token, token(fw).data?.accessToken)
        // cached in the SDK's provider, with the id taken from the id token's subject
        assertTrue(fw.isTokenExist())
        assertEquals("4200001234", fw.getId().data)

        var logouts = 0
        AcAccountManager.registerLogoutCallback(object : ILogoutCallback {
            override fun onLogout() { logouts++ }
        })
        UserCenterService.logout(context)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, logouts)
        assertEquals(ResponseEnum.ERROR_NOT_AUTH.code, token(old).code)
        // the account app signed out: the cache is dropped and the caller is told to sign in
        assertEquals(ResponseEnum.ERROR_NOT_AUTH.code, token(fw).code)
        assertEquals(ResponseEnum.ERROR_NOT_AUTH.code, fw.getId().code)
    }
}
