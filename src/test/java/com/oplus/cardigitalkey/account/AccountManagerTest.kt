package com.oplus.cardigitalkey.account

import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.os.Looper
import com.android.se.SeStandIn
import com.heytap.usercenter.accountsdk.UserCenterService
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.platform.usercenter.account.ams.AcAccountConfig
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The account SDK keeps its state per process (the first init wins), so its cases share one test.
 */
@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {

    private fun token(client: IAcAccountClient): AcApiResponse<AcAccountToken> {
        val out = CompletableFuture<AcApiResponse<AcAccountToken>>()
        client.getAccountTokenAsync { out.complete(it) }
        return out.get(5, TimeUnit.SECONDS)
    }

    @Test
    fun signedInUserGivesIdAndTokenAndLogoutTakesThemAway() {
        val app = RuntimeEnvironment.getApplication()
        AppUtil.setContext(app)
        // the app start's key loading asks for the token too: done before the statement is agreed
        SeStandIn.awaitIdle()
        val account = AccountManager.getInstance()
        // the SDK stays untouched until the user statement is agreed
        assertFalse(account.initSdk())
        assertNull(account.token)
        StatementHelper.setAgreeUserStatement(app, true)
        assertTrue(account.initSdk())

        // signed out: the silent login is refused, so the caller gets no token and no id
        assertNull(account.token)
        assertNull(account.userId)

        val user = UserCenterService.signIn("4200001234")
        assertEquals(user.token, account.token)
        assertEquals("4200001234", account.userId)

        // an account app new enough for the IPC requests: its client caches the sign-in, with the
        // id taken from the id token's subject
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.usercenter.app"; longVersionCode = 83000L })
        pm.addOrUpdateProvider(ProviderInfo().apply {
            authority = "com.usercenter.authorities.provider.open"; packageName = "com.usercenter.app"; name = "Open"
        })
        AcAccountManager.init(app, AcAccountConfig.Builder().setAppId("fw").setAppKey("k").create())
        val fw = AcAccountManager.getClient("fw")
        assertEquals(user.token, token(fw).data?.accessToken)
        assertTrue(fw.isTokenExist())
        assertEquals("4200001234", fw.getId().data)

        // the service's logout reaches AccountManager, which drops what it cached
        UserCenterService.logout(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(account.token)
        assertNull(account.userId)
        assertEquals(ResponseEnum.ERROR_NOT_AUTH.code, token(fw).code)
        assertEquals(ResponseEnum.ERROR_NOT_AUTH.code, fw.getId().code)
    }
}
