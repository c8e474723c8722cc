/*
 * Adds withScope, which wraps any BleScanner together with a coroutine scope in a
 * BleScannerWrapper.
 */
package com.oplus.cardigitalkey.torderen.ble

import kotlinx.coroutines.CoroutineScope

private val ZERO_BLOCK = ByteArray(16).also { it.fill(0.toByte()) }

fun BleScanner.withScope(coroutineScope: CoroutineScope): BleScanner {
    return BleScannerWrapper(coroutineScope, this)
}
