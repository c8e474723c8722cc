/*
 * Prepares what the car link tests share. keyAndCar loads two keys into SeStandIn and pairs key 0
 * with a BleCar. It then sets up Robolectric's Bluetooth so the app can find, bond with and reach
 * the car over GATT and L2CAP, and binds CarDigitalKeyService as a permitted package. Every binder
 * object passes through remote(), so calls travel as Parcels through proxies, and ask and next
 * turn asynchronous answers into text while the main looper is idled. CarL2capDevice.car ties the
 * shadowed Bluetooth device to the current test's car, and tearDown clears it along with the other
 * static state that keyAndCar sets.
 */
package com.oplus.cardigitalkey

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.provider.Settings
import com.android.se.SeStandIn
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.dkf.storage.CarkeyRkeDataHelper
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.solrafen.android.ccc.digitalkey.DigitalKeyData
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import org.solrafen.android.ccc.digitalkey.DigitalKeySignatureResult
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
import standin.car.BleCar
import standin.server.OemTsmServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app's binder joined to the stand-in car over Robolectric's Bluetooth: what the car link tests share. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarLinkBase.CarL2capDevice::class])
abstract class CarLinkBase {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * One uid serves both the installed package and the calling uid, so a lookup of the caller
     * yields the bound package.
     */
    private val uid = 10123
    private val server = OemTsmServer()

    /** The car's L2CAP server: a channel the app opens on the car's PSM reaches the car. */
    @Implements(BluetoothDevice::class)
    class CarL2capDevice : ShadowBluetoothDevice() {
        // Secure and insecure L2CAP calls both go through accept, so either kind the app opens can
        // reach the car.
        @Implementation
        override fun createL2capChannel(psm: Int): BluetoothSocket = accept(super.createL2capChannel(psm), psm)

        @Implementation
        override fun createInsecureL2capChannel(psm: Int): BluetoothSocket = accept(super.createInsecureL2capChannel(psm), psm)

        // The socket is returned either way. Only when a car is set and its PSM matches does the
        // car get the socket's output sink (what the app writes) and input feeder (what the app
        // reads).
        private fun accept(socket: BluetoothSocket, psm: Int) = socket.also {
            car?.takeIf { it.psm == psm }?.accept(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
        }

        companion object {
            /**
             * Static because Robolectric creates the shadow instances. It is set last in keyAndCar
             * and cleared in tearDown, so a later test's channels never reach an earlier car.
             */
            var car: BleCar? = null
        }
    }

    /**
     * A plain Binder with no attached interface, so Stub.asInterface on it builds a proxy and
     * every call is marshalled into Parcels before reaching target's transact.
     */
    protected fun remote(target: IBinder) = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = target.transact(code, data, reply, flags)
    }

    private fun bindAs(pkg: String, vararg granted: String): IDigitalKeyFramework {
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(*granted)
            requestedPermissionsFlags = IntArray(granted.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = this@CarLinkBase.uid }
        })
        // Maps the uid back to the package name and makes it the calling uid for the binder calls
        // that follow.
        pm.setNameForUid(uid, pkg)
        ShadowBinder.setCallingUid(uid)
        // The service is created only after the package and the calling uid are in place.
        val service = Robolectric.buildService(CarDigitalKeyService::class.java).create().bind().get()
        return IDigitalKeyFramework.Stub.asInterface(remote(service.onBind(Intent())))
    }

    /**
     * Results that have empty bodies here (string lists, key data, sharing sessions, int lists)
     * add nothing, so an ask answered that way returns null after the wait.
     */
    protected class Answers : IDigitalKeyCallback.Stub() {
        val got = LinkedBlockingQueue<String>()
        override fun onRemoteError(errorCode: Int) { got += "error $errorCode" }
        override fun onVoidResult() { got += "void" }
        override fun onIntegerResult(value: Int) { got += "int $value" }
        override fun onBooleanResult(value: Boolean) { got += "bool $value" }
        override fun onStringListResult(list: MutableList<String>?) {}
        override fun onDigitalKeyDataResult(data: DigitalKeyData?) {}
        override fun onByteListResult(bytes: ByteArray?) { got += "bytes ${ByteUtils.toHex(bytes)}" }
        override fun onDigitalKeySharingSessionResult(s: DigitalKeySharingSession?) {}
        override fun onDigitalKeySignatureResult(r: DigitalKeySignatureResult?) {
            got += "signature ${ByteUtils.toHex(r?.signatureDataFields)} ${ByteUtils.toHex(r?.signatureResponse)}"
        }
        override fun onIntListResult(values: IntArray?) {}
    }

    /** The next item, letting the main looper run what the work posts to it (at most 20 s, or [tries] × 20 ms). */
    protected fun <T> LinkedBlockingQueue<T>.next(tries: Int = 1000): T? {
        repeat(tries) {
            // Returns as soon as an item arrives; otherwise it idles the main looper before trying
            // again, and gives null once tries run out.
            poll(20, TimeUnit.MILLISECONDS)?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
        }
        return null
    }

    protected fun IDigitalKeyFramework.ask(call: IDigitalKeyFramework.(IDigitalKeyCallback) -> Unit): String? {
        val answers = Answers()
        // Only the first answer is read; any later answers are dropped along with this Answers
        // object.
        call(IDigitalKeyCallback.Stub.asInterface(remote(answers)))
        return answers.got.next()
    }

    @After
    fun tearDown() {
        // Undoes what keyAndCar set: calling uid, server, test config, test mode, endpoints and
        // car.
        ShadowBinder.reset()
        server.shutdown()
        TestDigitalKeyApiManager.instance.setTestConfig(null)
        ConfigUtil.testMode = false
        CarKeyEndpointManager.reset()
        CarL2capDevice.car = null
    }

    /**
     * Two keys in the SE stand-in; key 0 was paired with the car (the car's IRK and address saved as
     * pairing does), which holds the endpoint certificate of key [trusted]. The car was bonded
     * before and now advertises; the user granted Bluetooth. Gives key 0's id, the car, the binder.
     */
    protected fun keyAndCar(trusted: Int): Triple<String, BleCar, IDigitalKeyFramework> {
        AppUtil.setContext(ctx)
        // Waiting for earlier SE work before the reset keeps a late loading from adding endpoints
        // after it.
        SeStandIn.awaitIdle()
        CarKeyEndpointManager.reset()
        ConfigUtil.testMode = true
        val se = SeStandIn.install()
        server.start()
        TestDigitalKeyApiManager.instance.setTestConfig(TestDigitalKeyApiManager.TestConfig(oemServerUrl = server.url()))
        // Two keys are stored; ids[0] is the one paired with the car and returned.
        val ids = SeStandIn.storeKeys(se, "0102", "0304")
        // The car holds the endpoint certificate of key [trusted] and checks RKE signatures
        // against it.
        val car = BleCar(SeStandIn.endpointCert(se, ids[trusted]))
        CarkeyRkeDataHelper.save(CarKeyEndpoint("OWNER").apply {
            keyId = ByteUtils.hexToBytes(ids[0])
            deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mPeerBleIrk = car.irk
            // The address is stored without colons.
            deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleAddress = car.address.replace(":", "")
        })
        CarKeyApiEventManager.init(ctx)
        // Waits up to 1500 rounds of idle plus 20 ms (about 30 s) for init to load key 0's
        // endpoint, then for the SE to go idle.
        repeat(1500) { if (CarKeyEndpointManager.findEndpoint(ids[0]) == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        SeStandIn.awaitIdle()

        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_PRIVILEGED)
        Settings.Global.putInt(ctx.contentResolver, "os.carlink.ccc.rke", 1)
        val adapter = ctx.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(car.address)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        // A scan result for the car's device, with RSSI -60, lets a scan find it.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0))
        // On each GATT connect, the car's service becomes discoverable and the connection is
        // reported for the car's address.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(car.gattService())
            shadowOf(gatt).notifyConnection(car.address)
        }
        // Set only once Bluetooth is ready; from here on, an L2CAP channel on the car's PSM
        // reaches this car.
        CarL2capDevice.car = car
        val write = "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE"
        // Binds as com.jalrovik.wallet with the read and write permissions, and gives back key 0's
        // id.
        return Triple(ids[0], car, bindAs("com.jalrovik.wallet", "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ", write))
    }
}
