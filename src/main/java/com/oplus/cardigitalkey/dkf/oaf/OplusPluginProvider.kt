/*
 * A content provider whose only working entry point is call(). The table operations do nothing.
 * onCreate prepares the shared context, the crypto provider and statistics. call() reads an app id
 * from the extras, splits it into a plugin name and an app key, and routes on the name. Both
 * handlers read a ScanResult and a filter id from the same extras. The CCC path either feeds a
 * pairing state machine or notifies a scan manager. The TORDEREN path first passes the result
 * through connection, RSSI and key-existence gates.
 */
package com.oplus.cardigitalkey.dkf.oaf

import android.annotation.SuppressLint
import android.bluetooth.le.ScanResult
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.DKFApplication
import com.oplus.cardigitalkey.dkf.ble.ccc.scan.OAFCCCBleScanManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.ble.OAFBleScanManager
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import app.report.DigitalKeyStatistics

@SuppressLint("MissingPermission")
class OplusPluginProvider : ContentProvider() {

    companion object {
    }

    /**
     * Table access is not served: delete and update return -1, while insert, getType and query
     * return null.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return -1
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    /**
     * Android creates providers before Application.onCreate runs, so everything call() relies on
     * is set up here. The method returns true even when context is null.
     */
    override fun onCreate(): Boolean {
        AppUtil.setContext(context)
        DKFApplication().installBouncyCastle()
        context?.let { DigitalKeyStatistics.init(it) }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return -1
    }

    /**
     * Splits on "-" and requires exactly two parts, e.g. "TORDEREN-abc" gives ("TORDEREN", "abc").
     * "TORDEREN" or "TORDEREN-a-b" gives two empty strings, which call() treats as an unknown plugin.
     */
    private fun splitAppId(appId: String): Pair<String, String> {
        val split = appId.split("-")
        if (split.size != 2) {
            return Pair("","")
        }
        return Pair(split[0], split[1])
    }

    /**
     * Sets result_code 1 for a null context, a missing app id or an unknown plugin name. Sets 0
     * for the CCC path, even when handleCcc returns early because its extras are missing.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        Logger2.debug("OplusPluginProvider", "method = $method")
        val context = context
        val result = Bundle()
        if (context == null) {
            Logger2.error("OplusPluginProvider", "provider context is null")
            result.putInt("result_code", 1)
            return result
        }
        // A null extras bundle also ends up here. Past this line extras is smart-cast to non-null,
        // so it can be passed to the handlers as a Bundle.
        val appId = extras?.getString("oplus_car_link_plugin_key_app_id") ?: run {
            result.putInt("result_code", 1)
            return result
        }
        Logger2.debug("OplusPluginProvider", " appId = $appId")
        // For example, "CCC-x1" gives pluginName "CCC" and appKey "x1". A malformed id gives two
        // empty strings and falls to the else branch.
        val (pluginName, appKey) = splitAppId(appId)
        when (pluginName) {
            "TORDEREN" -> {
                handleIcco(extras, appKey)
            }
            "CCC" -> {
                handleCcc(context, extras)
                result.putInt("result_code", 0)
            }
            else -> {
                Logger2.info("OplusPluginProvider", "Doesn't define this method")
                result.putInt("result_code", 1)
            }
        }
        return result
    }

    private fun handleCcc(context: Context, extras: Bundle) {
        Logger2.debug("OplusPluginProvider", "handleCCC $extras")
        val scanResult = extras.getParcelable<ScanResult>("oplus_car_link_plugin_key_scan_result") ?: return
        val filterId = extras.getString("oplus_car_link_plugin_key_filter_id") ?: return
        // A pairing-scan result is the car the key being created pairs with (event 8).
        if (filterId == "cccPairingScan") {
            // The safe call drops the event when no pairing machine exists.
            CarKeyEndpointManager.findPairingMachine()?.sendEvent(8, 0, 0, scanResult.device)
            return
        }
        // Any filter id other than the pairing one is forwarded for normal scan handling.
        OAFCCCBleScanManager.notifyScanResult(context, filterId, scanResult)
    }

    /**
     * The gates run in order: an already-connected vehicle stops here, then an RSSI below the
     * per-appKey threshold, and only then is the key checked.
     */
    private fun handleIcco(extras: Bundle, appKey: String) {
        val context = context ?: kotlin.run {
            Logger2.error("OplusPluginProvider", "mContext is null ")
            return
        }
        val scanResult = extras.getParcelable<ScanResult>("oplus_car_link_plugin_key_scan_result") ?: return
        val filterId = extras.getString("oplus_car_link_plugin_key_filter_id") ?: return
        Logger2.debug("OplusPluginProvider", "filterId:  $filterId rssi: ${scanResult.rssi}")
        val connectorManager = TORDERENBleConnectorManager
        // The filter id is a hex string, and its bytes serve both as the connector lookup and as
        // the key id below.
        if (connectorManager.isConnected(ByteUtils.hexToBytes(filterId))) {
            Logger2.debug("OplusPluginProvider", "isConnected, ignore carFound!!!")
            return
        }
        val rssi = RusManager.getInstance(context).handler.getRssiByOemId(appKey)//读RUS配置中取rssi门限
        // For example, with a threshold of -80, a reading of -85 is dropped, while -70 continues.
        if (scanResult.rssi < rssi) {
            Logger2.debug("OplusPluginProvider", " rssi is too low: ${scanResult.rssi}")
            return
        }
        if (isDigitalKeyValid(context, ByteUtils.hexToBytes(filterId))) {
            OAFBleScanManager.notifyScanResult(context, filterId, scanResult)
        } else {
            Logger2.error("OplusPluginProvider", "digitalKey is not valid,ignore ")
        }
        // Reached for every result that passed the RSSI gate, whether the key was valid or not.
        DigitalKeyStatistics.RangingStatistics.reportRssiState(context, appKey, filterId, scanResult.rssi)
    }

    /**
     * Not a pure check: when no key matches the id, the discover-key entry for that id is also
     * removed before false is returned.
     */
    private fun isDigitalKeyValid(context: Context, filterId: ByteArray): Boolean {
        val digitalKeys = DigitalKeyManager.getInstance(context).findKeyById(filterId)
        if (digitalKeys == null) {
            Logger2.error("OplusPluginProvider", "digitalKey is null, just return!")
            DigitalKeyManager.getInstance(context).removeDiscoverKey(filterId)
            return false
        }
        return true
    }
}
