/*
 * Completes the TELNOZA2+ exchange using the vehicle's point and confirmation. process checks the
 * APDU case and the 80 32 00 00 header, then requires the encryptor that the request step left on
 * the endpoint. It passes the tag 52 point to the encryptor, keeps the tag 57 confirmation, and
 * runs the derivation steps in a fixed order. Only when the received confirmation equals getM1 are
 * the BLE keys, the long-term secret and an Scp03ReceiverExecutor written to the endpoint, with
 * getM2 returned under tag 58 followed by 90 00.
 */
package com.oplus.cardigitalkey.dkf.processor

import android.annotation.SuppressLint
import app.carkey.provider.Scp03Executor
import app.report.DigitalKeyStatistics
import apdu.Apdu
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

/**
 * Handles the TELNOZA2+ verify command. It finishes the exchange started by the request command,
 * stores the derived keys on the endpoint, and answers with the device confirmation only if the
 * vehicle's confirmation matches.
 */
@SuppressLint("SuspiciousIndentation")
class TelnozaVerifyProcessor(ins: Int) : ApduProcessor(ins) {

    companion object {
        private const val TAG = "TelnozaTwoVerifyProcessor"
        private const val TAG_VEHICLE_ECC_RESULT = 0x52
        private const val TAG_CONFIRMATION = 0x57
        private const val TAG_DEVICE_CONFIRMATION = 0x58
    }

    override fun process(endPoint: CarKeyEndpoint, data: ByteArray): ApduResponse {
        Logger2.debug(TAG, "processCommand");
        DigitalKeyStatistics.setStage("COMMAND_TELNOZA2_PLUS_VERIFY");

        val command = Apdu(data);

        if (!command.isValidCase()) {
            Logger2.error(
                TAG,
                "command length not right, Lc= " + command.lc + ", size =" + command.payload.size
            );
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_LENGTH_WRONG")
            return buildDefaultResponse(
                endPoint,
                "telnozaVerify",
                ApduResponses.wrongLength()
            )
        }

        if (!matchesCommand(command)) {
            Logger2.error(TAG, "cmd not match");
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_NOT_MATCH")
            return buildDefaultResponse(
                endPoint, "telnozaVerify",
                ApduResponses.invalidData()
            )
        }

        // Shadows the data parameter with the command's payload.
        val data = command.payload!!;
        val tlvList = TlvElementList(data);

        // The encryptor is set by TelnozaRequestProcessor, so a verify without a prior successful
        // request fails here.
        val telnozaTwoEncryptor = endPoint.telnozaTwoEncryptor
        if (telnozaTwoEncryptor == null) {
            Logger2.error(TAG, "telnozaTwoEncryptor null")
            DigitalKeyStatistics.setPostInitCode("CODE_TELNOZA_TWO_ENCRYPTOR_NULL")
            return buildDefaultResponse(
                endPoint,
                "telnozaVerify",
                ApduResponses.failure()
            )
        }

        Logger2.debug(TAG, "tlv result = $tlvList")
        Logger2.debug(TAG, "Telnoza2+ Verified, start do the verify based on Y and M")
        var receivedM: ByteArray? = null
        // Unlike the request step, tags other than 52 and 57 are skipped, not rejected. Each 52
        // element goes to processPeerPoint as it is met, and a repeated 57 keeps the last value.
        for (element in tlvList.getElementList()) {
            if (element.value == null) {
                Logger2.error(
                    TAG, "Telnoza2+ Verified, element.getValue check NG, return error " +
                            "DATA_INVALID_OR_ZERO"
                )
                DigitalKeyStatistics.setPostInitCode("CODE_TELNOZA_VERIFY_COMMAND_WRONG")
                return buildDefaultResponse(
                    endPoint, "telnozaVerify",
                    ApduResponses.invalidData()
                )
            } else if (element.tagBytes.contentEquals(byteArrayOf(TAG_VEHICLE_ECC_RESULT.toByte()))) {
                telnozaTwoEncryptor.processPeerPoint(element.value!!)
            } else if (element.tagBytes.contentEquals(byteArrayOf(TAG_CONFIRMATION.toByte()))) {
                receivedM = element.value!!.clone()
            }
        }
        // Runs only after every 52 element has been handed over. getM1, getM2, getKeys and the BLE
        // key getters are read only after these five calls.
        telnozaTwoEncryptor.computePoints()
        telnozaTwoEncryptor.deriveSharedKeys()
        telnozaTwoEncryptor.deriveConfirmationKeys()
        telnozaTwoEncryptor.deriveSystemKeys()
        telnozaTwoEncryptor.computeConfirmations()
        // A missing 57 element leaves receivedM null and takes the failure path, as does any byte
        // difference from getM1.
        if (receivedM != null && receivedM.contentEquals(telnozaTwoEncryptor.getM1())) {
            endPoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleOobKey = telnozaTwoEncryptor.getKbleOobMaster()
            endPoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleIntroKey = telnozaTwoEncryptor.getKbleIntro()
            // keys is read by position: entries 0, 1 and 2 build the SCP03 receiver executor, and
            // entry 3 goes to mLongTermSharedSecret.
            val keys = telnozaTwoEncryptor.getKeys()
            // long-term shared secret
            endPoint.mLongTermSharedSecret = keys[3]
            endPoint.mScp03ReceiverExecutor = Scp03Executor.Scp03ReceiverExecutor(
                keys[0],
                keys[1],
                keys[2],
                0
            )
            // The body is tag 58 with getM2 as its value, followed by the status word 90 00.
            val data = byteArrayOf() +
                    TlvElement(
                        byteArrayOf(TAG_DEVICE_CONFIRMATION.toByte()),
                        telnozaTwoEncryptor.getM2()
                    ).encode() +
                    ByteUtils.hexToBytes("9000")
            Logger2.error(TAG, "Telnoza2+ Verified generate response succeed, change state")
            return ApduResponse(
                data,
                0
            )
        }
        Logger2.error(
            TAG, "Telnoza2+ Verified, receivedM from vehicle check NG, return error " +
                    "EVIDENCE_VERIFY_FAILED"
        )
        // A confirmation mismatch is recorded as a password error, and none of the endpoint keys
        // set in the success branch are written on this path.
        DigitalKeyStatistics.setPostInitCode("CODE_PASSWORD_ERROR")
        return buildResponse(
            endPoint,
            "telnozaVerify",
            ApduResponses.failure(),
            5
        )
    }

    // Header bytes: CLA 0x80, INS 0x32, P1 0x00, P2 0x00
    fun matchesCommand(apdu: Apdu) =
        apdu.toByteArray().size in 7..255 && ByteUtils.startsWith(
            apdu.toByteArray(),
            ByteUtils.intsToBytes(0x80, 0x32, 0x00, 0x00)
        )
}
