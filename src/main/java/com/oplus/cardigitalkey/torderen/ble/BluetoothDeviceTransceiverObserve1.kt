/*
 * Attaches a per-message callback to the type-filtered flow; nothing runs until it is collected.
 */
package com.oplus.cardigitalkey.torderen.ble

import kotlinx.coroutines.flow.onEach

internal fun BluetoothDeviceTransceiver.observe(
    vararg types: Int,
    observer: (BluetoothDataTransferMessage) -> Unit
) = observeMessages(*types).onEach { observer(it) }
