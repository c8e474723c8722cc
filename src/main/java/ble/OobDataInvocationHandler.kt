package ble

import android.bluetooth.BluetoothDevice
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleOobPairingPlugin
import com.oplus.cardigitalkey.dkf.ble.ccc.ResultCallback
import com.oplus.cardigitalkey.utils.Logger2
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * Answers the vendor OOB-data callback (a proxy of android.bluetooth.OplusOobDataCallback):
 * onOobData(transport, oobData) reads the local LE OOB values from the vendor object (address with
 * type, confirmation, random, temporary key) and hands them on; onError(code) reports the code.
 */
class OobDataInvocationHandler(
    private val device: BluetoothDevice,
    private val callback: ResultCallback
) : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        when (method.name) {
            "onOobData" -> {
                val oobData = args?.lastOrNull() ?: return null
                callback.onResult(
                    CarKeyBleOobPairingPlugin.OobData(
                        read(oobData, "getDeviceAddressWithType"),
                        read(oobData, "getConfirmationHash"),
                        read(oobData, "getRandomizerHash"),
                        read(oobData, "getLeTemporaryKey")
                    )
                )
            }
            "onError" -> callback.onError(args?.firstOrNull() as? Int ?: -1)
            "toString" -> return "OobDataInvocationHandler(${device.address})"
            "hashCode" -> return System.identityHashCode(proxy)
            "equals" -> return proxy === args?.firstOrNull()
        }
        return null
    }

    private fun read(oobData: Any, getter: String): ByteArray =
        oobData.javaClass.getMethod(getter).invoke(oobData) as ByteArray? ?: ByteArray(0).also {
            Logger2.error("OobDataInvocationHandler", "$getter is null")
        }
}
