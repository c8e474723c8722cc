package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.heytap.usercenter.accountsdk.UserCenterService
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ConfigUtil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.CarControlCloudServer
import standin.server.WalletCloudServer

/** The wallet repository against the wallet and car-control clouds' stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class WalletCloudRepositoryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val wallet = WalletCloudServer().apply { start() }
    private val carControl = CarControlCloudServer(mapOf(("B1" to "M1") to setOf(3))).apply { start() }
    private val repo = TorderenCloudRepositroyImpl

    @Before
    fun setUp() {
        AppUtil.setContext(ctx)
        // A fixed 42-byte CPLC whose bytes count up from 0 to 41.
        ConfigUtil.setCplc(ByteArray(42) { it.toByte() })
        StatementHelper.setAgreeUserStatement(ctx, true)
        // signed in, so the requests carry a token
        AccountManager.getInstance().initSdk()
        UserCenterService.signIn("4200001234")
        TestDigitalKeyApiManager.instance.setTestConfig(
            TestDigitalKeyApiManager.TestConfig(walletUrl = wallet.url("wallet"), carControlUrl = carControl.url()))
    }

    @After
    fun tearDown() {
        wallet.shutdown(); carControl.shutdown()
        TestDigitalKeyApiManager.instance.setTestConfig(null)
    }

    @Test
    fun keyTheCloudHoldsIsListedSyncedAndUpdated() = runBlocking {
        // The seeded key carries brand B1 and vehicle 01, so the synced profile's vehicle model
        // reads "B1/01". The listing shows it as ACTIVE, and the sync gives key status 3.
        wallet.keys["0A0B"] = WalletCloudServer.Key(mapOf("keyName" to "My car", "vehicleBrandId" to "B1", "vehicleId" to "01"))
        assertEquals(listOf("0A0B" to "ACTIVE"), repo.getCarKeyStatus(ctx)!!.map { it.keyId to it.status })
        val sync = repo.getSyncKeyInfo(ctx, "0a0b")!!
        assertEquals(3, sync.keyStatus)
        assertEquals("B1/01", sync.vehicleProfile!!.vehicleModel)
        assertEquals(true, repo.updateKeyInfo("0A0B", 2))
        assertEquals(2.0, wallet.keys.getValue("0A0B").carControl)
        // an unknown key comes back as the cloud's error, with no data
        assertEquals(null, repo.getSyncKeyInfo(ctx, "FFFF"))
    }

    @Test
    fun carControlAbilityComesFromTheSignedCall() = runBlocking {
        assertTrue(repo.getValidAbility(3, "B1", "M1")!!.support)
        assertFalse(repo.getValidAbility(4, "B1", "M1")!!.support)
    }

    @Test
    fun noCallWithoutTheUserStatement() = runBlocking {
        // Once consent is withdrawn, the repository throws ApiException with code 20022. fail()
        // catches the case where the call returns normally.
        StatementHelper.setAgreeUserStatement(ctx, false)
        try {
            repo.getCarKeyStatus(ctx); fail()
        } catch (e: ApiException) {
            assertEquals(20022, e.errorCode)
        }
    }
}
