package com.oplus.cardigitalkey.account

import android.os.Looper
import com.heytap.usercenter.accountsdk.UserCenterService
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {

    @Test
    fun signedInUserGivesIdAndTokenAndLogoutTakesThemAway() {
        val app = RuntimeEnvironment.getApplication()
        AppUtil.setContext(app)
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

        // the service's logout reaches AccountManager, which drops what it cached
        UserCenterService.logout(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(account.token)
        assertNull(account.userId)
    }
}
