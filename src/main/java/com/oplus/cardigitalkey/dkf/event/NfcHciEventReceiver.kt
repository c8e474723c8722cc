/*
 * Handles NFC transaction-detected broadcasts and sends each one to one of two TLV parsers, chosen
 * by the AID extra. For the HCI event AID, parseHciEvent turns the payload into a Bundle, and
 * processHciEvent passes that Bundle on a new thread either to a pairing state machine or to
 * CarKeyHciNotifyEventHelper. For the Torderen AID, parseTorderenHciEventData reads a key id,
 * control-flow bytes and some flags. It then updates that key's BLE connector, reports NFC auth
 * statistics, and notifies DigitalKeyManager from a coroutine. onReceive uses goAsync and calls
 * finish on every path, without waiting for the background work to end.
 */
package com.oplus.cardigitalkey.dkf.event

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyHciNotifyEventHelper
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

import kotlin.concurrent.thread

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import app.report.DigitalKeyStatistics

/**
 * Holds no fields of its own; all shared state lives in the managers it calls.
 */
class NfcHciEventReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "NfcHciEventReceiver"

        /**
         * Each call starts a new plain thread. Any exception is logged inside that thread, so the
         * caller never sees a failure. A pairing machine is looked up first, and
         * findFallbackMachine is used only when none is found.
         */
        fun processHciEvent(bundle: Bundle) {
            thread {
                try {
                    var pairingSm = CarKeyEndpointManager.findPairingMachine()
                    if (pairingSm == null) {
                        Logger2.info(TAG, "no pairing state machine exist")
                        // Fall back to a state machine that is not in pairing.
                        pairingSm = CarKeyEndpointManager.findFallbackMachine()
                    }
                    // The event reaches a state machine only if that machine's endpoint has
                    // mPairingType 1. When there is no machine or the type differs, the bundle
                    // goes to CarKeyHciNotifyEventHelper.processBundle.
                    if (pairingSm == null || pairingSm.endpoint.mPairingType != 1) {
                        Logger2.error(TAG, "no state machine found, or one non-pairing state machine found")
                        CarKeyHciNotifyEventHelper.processBundle(bundle)
                        return@thread
                    }
                    Logger2.debug(
                        TAG,
                        "id is ${ByteUtils.toHex(pairingSm.endpoint.endpointConfiguration.vehicleIdentifier)}"
                    )
                    // Dispatches the bundle to the chosen machine under event code 3.
                    pairingSm.dispatchEvent(
                        3,
                        bundle
                    )
                } catch (e: Exception) {
                    Logger2.logException(TAG, "processHciEvent: exception occurred in background thread", e)
                }
            }
        }

        /**
         * Returns null unless the outer element has tag 7F60 and holds a one-byte tag 81 child.
         * The keys keyId, vehicleId and additionData may be null. When a tag appears more than
         * once, the later value overwrites the earlier one.
         */
        fun parseHciEvent(data: ByteArray): Bundle? {
            Logger2.debug(TAG, "parseHciEventData")
            val bundle = Bundle()
            var transactionCode: Byte? = null
            var nfcModelKeyId: ByteArray? = null
            var vehicleId: ByteArray? = null
            var hciEventData: ByteArray? = null
            // Only the element that starts at offset 0 is parsed; any bytes after it are never
            // read.
            val hciEventElement = TlvElement(data, 0)
            if (hciEventElement.tag.contentEquals(ByteUtils.hexToBytes("7F60"))) {
                hciEventElement.children?.getElementList()?.forEach { child ->
                    val tag = child.tag
                    when {
                        tag.contentEquals(ByteUtils.hexToBytes("81")) -> {
                            // A tag 81 value must be exactly one byte. Otherwise this child is
                            // skipped, and transactionCode keeps any value set by an earlier 81
                            // child.
                            transactionCode = if (child.value != null && child.value!!.size == 1) {
                                child.value!![0]
                            } else {
                                return@forEach
                            }
                        }

                        tag.contentEquals(ByteUtils.hexToBytes("A0")) -> {
                            // The children of A0 supply the key id (tag 50) and the vehicle id
                            // (tag 4D); other nested tags are ignored.
                            child.children?.getElementList()?.forEach { childOfChild ->
                                when {
                                    // Values are cloned, so the Bundle holds its own copies and
                                    // not the parsed element's arrays.
                                    childOfChild.tag.contentEquals(ByteUtils.hexToBytes("50")) -> nfcModelKeyId =
                                        childOfChild.value?.clone()

                                    childOfChild.tag.contentEquals(ByteUtils.hexToBytes("4D")) -> vehicleId =
                                        childOfChild.value?.clone()
                                }
                            }
                        }

                        tag.contentEquals(ByteUtils.hexToBytes("8E")) -> hciEventData =
                            child.value?.clone()
                    }
                }
            }
            // Example: a 7F60 element whose only child is tag 81 with value 05 gives a bundle with
            // transactionCode 5 and all three arrays null.
            return if (transactionCode != null) {
                bundle.apply {
                    putByte("transactionCode", transactionCode!!)
                    putByteArray("keyId", nfcModelKeyId)
                    putByteArray("vehicleId", vehicleId)
                    putByteArray("additionData", hciEventData)
                }
            } else {
                null
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast pending until finish. Each branch below calls finish, and so
        // does the catch block.
        val pendingResult = goAsync()
        try {
            // A null action passes this check and is handled like a transaction-detected intent.
            if (intent.action != null && intent.action != NfcAdapter.ACTION_TRANSACTION_DETECTED) {
                Logger2.error(TAG, ": broadcast not nfc send")
                pendingResult.finish()
                return
            }
            val data = intent.extras?.getByteArray(NfcAdapter.EXTRA_DATA)
            val aid = intent.extras?.getByteArray(NfcAdapter.EXTRA_AID)
            // Both the AID and the data extras are required; if either is missing, the broadcast
            // is finished with nothing done.
            if (aid == null || data == null) {
                Logger2.error(TAG, "data error!! aid=$aid, data=$data")
                pendingResult.finish()
                return
            }
            Logger2.info(TAG, "aid = ${ByteUtils.toHex(aid)},data = ${ByteUtils.toHex(data)}")
            when {
                aid.contentEquals(TlvTags.hciEventAid()) -> {
                    // A null parse result drops the event. finish runs right after the thread
                    // starts, so the processing continues after the pending result has ended.
                    parseHciEvent(data)?.let { processHciEvent(it) }
                    pendingResult.finish()
                }

                aid.contentEquals(TlvTags.torderenAid()) -> {
                    parseTorderenHciEventData(context, data)
                    pendingResult.finish()
                }

                else -> {
                    // Unknown AID, finish immediately
                    pendingResult.finish()
                }
            }
        } catch (e: Exception) {
            Logger2.logException(TAG, "onReceive: exception occurred", e)
            pendingResult.finish()
        }
    }

    /**
     * All flags start false. If the key id or the control-flow data is missing, the function
     * returns before any BLE update, report or notification.
     */
    private fun parseTorderenHciEventData(context: Context, data: ByteArray) {
        Logger2.debug(TAG, "parseTorderenHciEventData")
        var keyId: ByteArray? = null
        var controlFlowData: ByteArray? = null
        var isFirstTimeActivate = false
        var isNfcAuth = false
        var isBluetoothAuth = false


        val torderenElement = TlvElement(data, 0)
        if (torderenElement.tag.contentEquals(TlvTags.hciEventTag())) {
            // The !! throws if the outer element has no children. onReceive's catch then logs the
            // exception and finishes.
            torderenElement.children!!.getElementList().forEach { child ->
                val tag = child.tag
                when {
                    tag.contentEquals(TlvTags.keyIdTag()) -> keyId = child.value
                    // The auth-data value is parsed again as its own TLV list to read the nested
                    // flags.
                    tag.contentEquals(TlvTags.authDataTag()) -> TlvElementList(child.value!!).getElementList().forEach { childOflcm ->
                        when {
                            // The flag is true only when the value is exactly the single byte 01.
                            childOflcm.tag.contentEquals(TlvTags.firstActivateTag()) -> isFirstTimeActivate =
                                childOflcm.value.contentEquals(byteArrayOf(0x01))

                            childOflcm.tag.contentEquals(TlvTags.nfcAuthTag()) -> {
                                // In the nfcAuth tag, value 00 sets isNfcAuth and value 01 sets
                                // isBluetoothAuth. Any other value leaves both false.
                                isNfcAuth =
                                    childOflcm.value.contentEquals(byteArrayOf(0x00))
                                isBluetoothAuth = childOflcm.value.contentEquals(byteArrayOf(0x01))
                                Logger2.debug(
                                    TAG,
                                    "nfcAuth: ${isNfcAuth}  blueToothAuth: ${isBluetoothAuth} "
                                )
                            }
                        }
                    }

                    tag.contentEquals(TlvTags.controlFlowTag()) -> {
                        controlFlowData = child.value
                        Logger2.debug(
                            TAG,
                            "controlFlowData: ${ByteUtils.toHex(controlFlowData)}"
                        )
                    }
                }
            }
        }
        if (keyId == null || controlFlowData == null) {
            Logger2.error(
                TAG,
                "parseTorderenHciEventData: keyId is null"
            )
            return
        }

        // Bluetooth auth needs exactly two control-flow bytes. When byte 1 is 01 or 02, byte 0 of
        // 01 sets status 2 and byte 0 of 00 sets status 1. Any other pair changes nothing, and a
        // key with no connector is skipped through the safe call.
        if (isBluetoothAuth) {
            if (controlFlowData!!.size != 2) {
                Logger2.error(
                    TAG,
                    "parseTorderenHciEventData: data size is not 2 ${
                        ByteUtils.toHex(
                            controlFlowData
                        )
                    }"
                )
                // Returning here also skips the activation coroutine below.
                return
            }
            if (controlFlowData!![0] == 0x01.toByte()) {
                if (controlFlowData!![1] == 0x01.toByte()) {
                    TORDERENBleConnectorManager.findConnectorById(keyId!!)?.setBleAuthStatus(2)

                } else if (controlFlowData!![1] == 0x02.toByte()) {
                    TORDERENBleConnectorManager.findConnectorById(keyId!!)?.setBleAuthStatus(2)
                }
            }

            if (controlFlowData!![0] == 0x00.toByte()) {
                if (controlFlowData!![1] == 0x01.toByte()) {
                    TORDERENBleConnectorManager.findConnectorById(keyId!!)?.setBleAuthStatus(1)

                } else if (controlFlowData!![1] == 0x02.toByte()) {
                    TORDERENBleConnectorManager.findConnectorById(keyId!!)?.setBleAuthStatus(1)
                }
            }
        }

        if (isNfcAuth) {
            reportAuthResult(controlFlowData!!, keyId!!)
        }

        // The coroutine runs on GlobalScope, so it is tied to neither the receiver nor the pending
        // result. With NFC auth it first waits 1500 ms. isFirstTimeActivate chooses
        // notifyActivatedEvent; otherwise handleActivatedEvent is called.
        GlobalScope.launch {
            if (!isFirstTimeActivate) {
                if (isNfcAuth) {
                    delay(1500)
                }
                DigitalKeyManager.getInstance(context).handleActivatedEvent(keyId!!)
            } else {
                if (isNfcAuth) {
                    delay(1500)
                }
                DigitalKeyManager.getInstance(context).notifyActivatedEvent(keyId!!)
            }
        }

    }

    /**
     * controlFlowData[0]: 0 = success, 1 = failure; controlFlowData[1]: 1 = standard auth, 2 = fast auth.
     */
    private fun reportAuthResult(controlFlowData: ByteArray, keyId: ByteArray) {
        // If no key matches, databean is null and null fields are passed to the reporters. Byte 1
        // of 01 goes to reportAuthRetryResult and 02 goes to reportAuthResult, with code -1 when
        // byte 0 is 01 and 0 when it is 00. Example: [00, 02] calls reportAuthResult with 0. If
        // byte 0 is neither 00 nor 01, nothing is reported.
        val databean = DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(keyId)
        if (controlFlowData[0] == 0x01.toByte()) {
            if (controlFlowData[1] == 0x01.toByte()) {
                DigitalKeyStatistics.AuthStatistics.reportAuthRetryResult(
                    AppUtil.getAppContext(),
                    databean?.vehicleOemId,
                    databean?.keyId,
                    -1,
                    databean?.keyType,
                    "NFC"
                )
                Logger2.debug(TAG, "标准认证失败 ")
            } else if (controlFlowData[1] == 0x02.toByte()) {
                Logger2.debug(TAG, "快速认证失败 ")
                DigitalKeyStatistics.AuthStatistics.reportAuthResult(
                    AppUtil.getAppContext(),
                    databean?.vehicleOemId,
                    databean?.keyId,
                    -1,
                    databean?.keyType,
                    "NFC"
                )
            }


        }

        if (controlFlowData[0] == 0x00.toByte()) {
            if (controlFlowData[1] == 0x01.toByte()) {
                DigitalKeyStatistics.AuthStatistics.reportAuthRetryResult(
                    AppUtil.getAppContext(),
                    databean?.vehicleOemId,
                    databean?.keyId,
                    0,
                    databean?.keyType,
                    "NFC"
                )
                Logger2.debug(TAG, "标准认证成功 ")
            } else if (controlFlowData[1] == 0x02.toByte()) {
                DigitalKeyStatistics.AuthStatistics.reportAuthResult(
                    AppUtil.getAppContext(),
                    databean?.vehicleOemId,
                    databean?.keyId,
                    0,
                    databean?.keyType,
                    "NFC"
                )
                Logger2.debug(TAG, "快速认证成功 ")
            }
        }
    }
}
