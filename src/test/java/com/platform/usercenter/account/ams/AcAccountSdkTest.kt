package com.platform.usercenter.account.ams

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.heytap.usercenter.accountsdk.UserCenterService
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AcAccountSdkTest {

    @Test
    fun signedInUserReachesClientAndLogoutIsHeard() {
        val context = RuntimeEnvironment.getApplication()
        AcAccountManager.init(context, AcAccountConfig.Builder().setAppId("t").setAppKey("k").create())
        val client = AcAccountManager.getClient("t")

        val out = CompletableFuture<AcApiResponse<AcAccountToken>>()
        client.getAccountTokenAsync { out.complete(it) }
        assertEquals(ResponseEnum.ERROR_NOT_AUTH.code, out.get(5, TimeUnit.SECONDS).code)

        val user = UserCenterService.signIn("4200001234")
        val token = CompletableFuture<AcApiResponse<AcAccountToken>>()
        client.getAccountTokenAsync { token.complete(it) }
        assertEquals(user.token, token.get(5, TimeUnit.SECONDS).data?.accessToken)
        val info = CompletableFuture<AcApiResponse<AcAccountInfo>>()
        client.getAccountInfo { info.complete(it) }
        assertEquals("4200001234", info.get(5, TimeUnit.SECONDS).data?.ssoid)

        var logouts = 0
        AcAccountManager.registerLogoutCallback(object : ILogoutCallback {
            override fun onLogout() { logouts++ }
        })
        UserCenterService.logout(context)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, logouts)
        assertNull(client.getAccountToken().data)
    }
}
