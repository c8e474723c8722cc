// Stand-in for the phone maker's hidden Bluetooth adapter extension (android.bluetooth.OplusBluetoothAdapter):
// generateLocalOobData makes this phone's LE secure-connections OOB values (the adapter's address with
// the random-address type, a fresh random value and its confirmation) and reports them on the executor.
package android.bluetooth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executor

class OplusBluetoothAdapter() {
    fun generateLocalOobData(transport: Int, executor: Executor, callback: OplusOobDataCallback) {
        executor.execute {
            if (transport != BluetoothDevice.TRANSPORT_LE) {
                callback.onError(1)
                return@execute
            }
            val random = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val address = (BluetoothAdapter.getDefaultAdapter()?.address ?: "00:00:00:00:00:00")
                .split(":").map { it.toInt(16).toByte() }.toByteArray() + 0x01
            val data = OplusBluetoothOobData()
            data.setLeBluetoothDeviceAddress(address)
            data.setLeSecureConnectionsRandom(random)
            data.setLeSecureConnectionsConfirmation(MessageDigest.getInstance("SHA-256").digest(address + random).copyOf(16))
            callback.onOobData(transport, data)
        }
    }
}
