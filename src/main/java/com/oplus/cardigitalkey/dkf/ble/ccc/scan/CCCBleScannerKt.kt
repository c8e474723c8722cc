package com.oplus.cardigitalkey.dkf.ble.ccc.scan

import android.bluetooth.BluetoothManager
import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Public entry point to the private lookup below.
 */
fun getBluetoothManager(context: Context): BluetoothManager {
    return fetchBluetoothManager(context)
}

private fun fetchBluetoothManager(context: Context): BluetoothManager {
    // The !! throws NullPointerException when the context returns no BluetoothManager service.
    return context.getSystemService(BluetoothManager::class.java)!!
}

fun CCCBleScanner.wrapWithScope(coroutineScope: CoroutineScope): CCCBleScanner {
    return CCCBleScannerWrapper(coroutineScope, this)
}
