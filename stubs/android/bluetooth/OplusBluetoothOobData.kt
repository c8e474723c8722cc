// Stand-in for the phone maker's hidden Bluetooth OOB data class (android.bluetooth.OplusBluetoothOobData),
// reached by reflection in CarKeyBleManager and OobDataInvocationHandler. It holds the LE OOB values it is
// given or generates.
package android.bluetooth

class OplusBluetoothOobData() {
    private var address = ByteArray(0)
    private var confirmation = ByteArray(0)
    private var random = ByteArray(0)
    private var temporaryKey = ByteArray(0)

    fun setLeBluetoothDeviceAddress(value: ByteArray) { address = value }
    fun setLeSecureConnectionsConfirmation(value: ByteArray) { confirmation = value }
    fun setLeSecureConnectionsRandom(value: ByteArray) { random = value }
    fun setSecurityManagerTk(value: ByteArray) { temporaryKey = value }

    fun getDeviceAddressWithType(): ByteArray = address
    fun getConfirmationHash(): ByteArray = confirmation
    fun getRandomizerHash(): ByteArray = random
    fun getLeTemporaryKey(): ByteArray = temporaryKey
}
