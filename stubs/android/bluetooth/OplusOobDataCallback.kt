// Stand-in for the phone maker's hidden OOB data callback interface (android.bluetooth.OplusOobDataCallback),
// which CarKeyBleManager implements with a reflection proxy.
package android.bluetooth

interface OplusOobDataCallback {
    fun onOobData(transport: Int, oobData: OplusBluetoothOobData)
    fun onError(errorCode: Int)
}
