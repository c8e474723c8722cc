/*
 * Picks one of two BLE scanners for a car key and forwards both finding a scan result and starting
 * a scan to it, logging the key's hex id before and after each call. The key is MAC-based or the
 * device supports IRK: the default scanner handles it; otherwise the self scanner does.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.le.ScanResult
import android.content.Context
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.ble.ccc.scan.isPtcSupportIrk
import com.oplus.cardigitalkey.utils.Logger2

class AutoSwitchBleScanner : BleScanner {

    private val tag = "IBleScanner"
    private val selfBleScanner = SelfBleScanner()
    private val oplusBleScanner = DefaultBleScanner()
    private val scanFilterStore = AddressSelfBleScanner()


    /**
     * Returns whatever the chosen scanner returns, including null. The finally block still logs
     * the end if that scanner throws or the coroutine is cancelled.
     */
    override suspend fun findScanResult(context: Context, cardKeyId: ByteArray): ScanResult? {
        Logger2.debug(tag, "scan start: ${cardKeyId.toHexString()}")
        try {
            // MAC-based keys or IRK-capable devices use the system scanner, others scan on their own
            return if (BleKeyUtils.isMacKeyById(cardKeyId) || isPtcSupportIrk(context)) {
                oplusBleScanner.findScanResult(context, cardKeyId)
            } else {
                selfBleScanner.findScanResult(context, cardKeyId)
            }
        } finally {
            Logger2.debug(tag, "scan end: ${cardKeyId.toHexString()}")
        }
    }

    override suspend fun startScanning(context: Context, cardKeyId: ByteArray) {
        Logger2.debug(tag, "registerScanFilter start: ${cardKeyId.toHexString()}")
        try {
            // Uses the same test as findScanResult, so a key's scan and its lookup reach the same
            // scanner. Changing only one of the two would split them.
            if (BleKeyUtils.isMacKeyById(cardKeyId) || isPtcSupportIrk(context)) {
                oplusBleScanner.startScanning(context, cardKeyId)
            } else {
                selfBleScanner.startScanning(context, cardKeyId)
            }
        } finally {
            Logger2.debug(tag, "registerScanFilter end: ${cardKeyId.toHexString()}")
        }
    }


}
