/*
 * Chooses, per key id, which scanner runs the BLE scan. The OAF IRK scan is used when
 * isPtcSupportIrk and the brand's RusManager check both pass; otherwise the self-run scan is used.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc.scan

import android.annotation.SuppressLint
import android.bluetooth.le.ScanResult
import android.content.Context
import com.oplus.cardigitalkey.dkf.ble.ccc.BleKt
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.Logger2

class CompositeCCCBleScanner : CCCBleScanner {

    private val oafScanner = OAFScanner()
    private val oafAltScanner = OAFAltScanner()
    private val selfScanner = SelfCCCBleScanner()

    @SuppressLint("MissingPermission")
    override suspend fun scan(context: Context, id: String): ScanResult {
        // The IRK value is discarded here, but a missing one aborts with 30025 before any scanner
        // is chosen.
        BleKt.getBluetoothDeviceIrk(context, id) ?: throw CCCBleScanException(30025, "irk is null")
        Logger2.debug("CCCBleScanner", "scan isPtcSupportIrk = ${isPtcSupportIrk(context)}, isBonded = ${BleKt.isBluetoothDeviceBonded(context, id)}")
        val brand = BleKt.getCarKeyVehicleBrand(context, id)
        // A null brand yields false, so keys without a brand always go to selfScanner.
        val disableIrk = if (brand != null) {
            RusManager.getInstance(context).handler.isOafScanSupported(brand)
        } else {
            false
        }
        if (isPtcSupportIrk(context) && disableIrk) {
            return oafScanner.scan(context, id)
        } else {
            return selfScanner.scan(context, id)
        }
    }
}
