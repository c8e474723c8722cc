/*
 * Decides whether IRK-based scanning can be used. It needs two boolean system properties plus an
 * integer metadata flag in the manifest of another installed package. Each check turns failure
 * into false instead of throwing.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc.scan

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.SystemPropertyUtil

fun <T> getMetadata(
    context: Context,
    packageName: String,
    block: Bundle.() -> T,
): Result<T> {
    // A package that is not installed makes getApplicationInfo throw, and that is returned as a
    // failed Result.
    return runCatching {
        val applicationInfo =
            context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val metaData = applicationInfo.metaData
        metaData.block()
    }
}

private fun isBluetoothSupportIrk2(): Boolean {
    return runCatching {
        val appContext = AppUtil.getAppContext()
        SystemPropertyUtil.getSystemPropertyBoolean(
            appContext, "persist.sys.bluetooth.le_conn_evt_report_peer_rpa"
        ) && SystemPropertyUtil.getSystemPropertyBoolean(
            AppUtil.getAppContext(), "persist.sys.bluetooth_irk_scan_to_id_addr"
        )
    }.getOrElse {
        Logger2.error("MetadataUtil", "isBluetoothSupportIrk() failed", it)
        false
    }
}

fun isIrkSupported(context: Context): Boolean {
    // Short-circuits, so the package metadata lookup is skipped when the system properties are
    // off.
    return isBluetoothSupportIrk2() && isPtcSupportIrk(context)
}

fun isPtcSupportIrk(context: Context): Boolean {
    return getMetadata(context, "com.heytap.accessory") {
        // Only an exact value of 1 enables IRK. A missing key reads as 0, and a failed lookup
        // becomes false through getOrDefault.
        getInt("ptc_support_irk", 0) == 1
    }.getOrDefault(false)
}
