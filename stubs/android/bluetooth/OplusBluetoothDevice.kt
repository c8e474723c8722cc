// Stand-in for the phone maker's hidden Bluetooth device extension (android.bluetooth.OplusBluetoothDevice):
// createBondOutOfBand checks the LE OOB values it is given (address with type, 16-byte confirmation and
// random) and starts bonding with the device; false when they are missing or malformed.
package android.bluetooth

class OplusBluetoothDevice(private val device: BluetoothDevice) {
    fun createBondOutOfBand(transport: Int, p192: OplusBluetoothOobData?, p256: OplusBluetoothOobData?): Boolean {
        val data = p256 ?: p192 ?: return false
        if (transport != BluetoothDevice.TRANSPORT_LE) return false
        if (data.getDeviceAddressWithType().size != 7 || data.getConfirmationHash().size != 16 ||
            data.getRandomizerHash().size != 16) return false
        return device.createBond()
    }
}
