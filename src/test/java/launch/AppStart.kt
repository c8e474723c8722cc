package launch

import android.content.Intent
import com.android.se.SeStandIn
import com.heytap.usercenter.accountsdk.UserCenterService
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.TorderenDigitalKeyService
import com.oplus.cardigitalkey.dkf.event.ApduEventService
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.TlvTags
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.car.NfcField
import standin.server.CarControlCloudServer
import standin.server.OemTsmServer
import standin.server.RelayMailboxServer
import standin.server.WalletCloudServer
import kotlin.system.exitProcess

/**
 * The app's start under Robolectric (the README's start command), no test: Robolectric creates
 * DKFApplication from the manifest; this starts the server stand-ins on 127.0.0.1, points the
 * test config at them, signs a user in on the sign-in stand-in, binds both services, puts the
 * phone's NFC field (HCE service and eSE) in place for a car's reader and prints what it started.
 * The secure-element stand-in is the OMAPI service shadow of robolectric.properties.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("started ${app.javaClass.name} (${app.packageName})")
        val oem = OemTsmServer().start()
        val relay = RelayMailboxServer().start()
        val wallet = WalletCloudServer().start()
        val carControl = CarControlCloudServer().start()
        TestDigitalKeyApiManager.getInstance().setTestConfig(
            TestDigitalKeyApiManager.TestConfig(oem.url(), relay.url(), wallet.url(), carControl.url())
        )
        println("servers: OEM/TSM ${oem.url()}, relay ${relay.url()}, wallet ${wallet.url()}, car control ${carControl.url()}")
        println("signed in: ssoid ${UserCenterService.signIn("4200001234").ssoid}")
        for (service in listOf(CarDigitalKeyService::class.java, TorderenDigitalKeyService::class.java)) {
            val binder = Robolectric.buildService(service).create().get().onBind(Intent())
            println("bound ${service.simpleName}: ${binder?.interfaceDescriptor}")
        }
        SeStandIn.awaitIdle() // the start's key load and CPLC read, before the app is torn down
        val hce = Robolectric.buildService(ApduEventService::class.java).create().get()
        NfcField(app, SeStandIn.secureElement(), listOf(TlvTags.dkfAid()), { hce.processCommandApdu(it, null) }, { hce.onDeactivated(it) })
        println("NFC field: ${hce.javaClass.simpleName} (HCE) and eSE1, for a car's reader (standin.car.NfcReaderCar)")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
