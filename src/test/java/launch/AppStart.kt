package launch

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.android.se.SeStandIn
import com.heytap.usercenter.accountsdk.UserCenterService
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.TorderenDigitalKeyService
import com.oplus.cardigitalkey.dkf.event.ApduEventService
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.torderen.TorderenCarRig
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.TlvTags
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.car.NfcField
import standin.keystore.AndroidKeyStoreStandIn
import standin.server.CarControlCloudServer
import standin.server.OemTsmServer
import standin.server.RelayMailboxServer
import standin.server.WalletCloudServer
import kotlin.system.exitProcess

/**
 * The app's start under Robolectric (the README's start command), no test: Robolectric creates
 * DKFApplication from the manifest, in the app's normal (user) mode, before any stand-in but the
 * SE is in place; this installs the keystore stand-in, starts the server stand-ins on 127.0.0.1,
 * points the test config at them, signs a user in on the sign-in stand-in, puts keys for two
 * vehicles on the SE and runs the app's own key load again (SCP03 keys from the key server),
 * puts the phone's accessory app (IRK scan) in place, binds both services, puts the phone's NFC
 * field (HCE service and eSE) in place for a car's reader and prints what it started and loaded.
 * The secure-element stand-in is the OMAPI service shadow of robolectric.properties.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("started ${app.javaClass.name} (${app.packageName})")
        SeStandIn.awaitIdle() // the app's own key load and CPLC read, which ran before the stand-ins were in place
        AndroidKeyStoreStandIn.install()
        val oem = OemTsmServer().apply { start() }
        val relay = RelayMailboxServer().start()
        val wallet = WalletCloudServer().start()
        val carControl = CarControlCloudServer().start()
        TestDigitalKeyApiManager.getInstance().setTestConfig(
            TestDigitalKeyApiManager.TestConfig(oem.url(), relay.url(), wallet.url(), carControl.url())
        )
        println("servers: OEM/TSM ${oem.url()}, relay ${relay.url()}, wallet ${wallet.url()}, car control ${carControl.url()}")
        println("signed in: ssoid ${UserCenterService.signIn("4200001234").ssoid}")
        // the key server knows the SCP03 keys the card was made with (its GlobalPlatform test keys)
        oem.ssdKeys[ByteUtils.toHex(ConfigUtil.getCplc())] = (1..3).associate { "key$it" to "404142434445464748494A4B4C4D4E4F" } + ("keySetVersion" to 0x30)
        keyIds = SeStandIn.storeKeys(SeStandIn.secureElement(), "0102030405060708", "1112131415161718")
        CarKeyApiEventManager.init(app) // the app's own reload of the keys in the SE
        val end = System.currentTimeMillis() + 30_000
        while (keyIds.any { CarKeyEndpointManager.findEndpoint(it) == null } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        CarKeyEndpointManager.endpoints.forEach { (vehicle, key) -> println("key loaded: ${ByteUtils.toHex(key.keyId)}, vehicle $vehicle (${key.vehicleOemName}, ${key.status})") }
        TorderenCarRig.accessoryHost(app)
        println("accessory app: discovery service, IRK scan")
        for (service in listOf(CarDigitalKeyService::class.java, TorderenDigitalKeyService::class.java)) {
            val binder = Robolectric.buildService(service).create().get().onBind(Intent())
            println("bound ${service.simpleName}: ${binder?.interfaceDescriptor}")
        }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val hce = Robolectric.buildService(ApduEventService::class.java).create().get()
        NfcField(app, SeStandIn.secureElement(), listOf(TlvTags.dkfAid()), { hce.processCommandApdu(it, null) }, { hce.onDeactivated(it) })
        println("NFC field: ${hce.javaClass.simpleName} (HCE) and eSE1, for a car's reader (standin.car.NfcReaderCar)")
    }

    companion object {
        /** The keys put on the SE stand-in at the start. */
        var keyIds = listOf<String>()

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
