package com.calnotec

import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import com.heytap.usercenter.accountsdk.UserCenterService
import com.platform.usercenter.account.ams.AcAccountConfig
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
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

@RunWith(RobolectricTestRunner::class)
class ForwarderTest {

    private fun token(appId: String): AcApiResponse<AcAccountToken> {
        val out = CompletableFuture<AcApiResponse<AcAccountToken>>()
        AcAccountManager.getClient(appId).getAccountTokenAsync { out.complete(it) }
        return out.get(5, TimeUnit.SECONDS)
    }

    @Test
    fun newAccountAppSignInIsCachedWithItsIdUntilTheAppSignsOut() {
        val app = RuntimeEnvironment.getApplication()
        // an account app new enough for the IPC requests, found by its open provider
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.usercenter.app"; longVersionCode = 83000L })
        pm.addOrUpdateProvider(ProviderInfo().apply {
            authority = "com.usercenter.authorities.provider.open"; packageName = "com.usercenter.app"; name = "Open"
        })
        AcAccountManager.init(app, AcAccountConfig.Builder().setAppId("fw").setAppKey("k").create())
        assertTrue(AcAccountManager.getClient("fw") is InterceptorRegistry)

        val user = UserCenterService.signIn("4200005678")
        val first = token("fw")
        assertEquals(user.token, first.data?.accessToken)
        // the id comes from the id token's subject, and the answer is now served from the cache
        assertEquals("4200005678", AcAccountManager.getClient("fw").getId().data)
        assertTrue(AcAccountManager.getClient("fw").isTokenExist())

        // the account app signed out: the cache is dropped and the caller is told to sign in
        UserCenterService.logout(app)
        assertEquals(ResponseEnum.ERROR_NOT_AUTH.code, token("fw").code)
        assertEquals(ResponseEnum.ERROR_NOT_AUTH.code, AcAccountManager.getClient("fw").getId().code)
    }
}
