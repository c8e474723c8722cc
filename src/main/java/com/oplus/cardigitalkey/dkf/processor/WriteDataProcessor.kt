/*
 * Handles the WRITE DATA command of car key pairing. Each block is decrypted over the endpoint's
 * SCP03 channel, which is skipped when writing for a friend. The block's shape and header are then
 * checked, and its payload is appended to a buffer kept on the endpoint across calls. Blocks with
 * P1 0x00 are acknowledged at once, and the block with P1 0x80 closes the sequence, so the whole
 * buffer is parsed as TLV. The pairing flow's phase selects one of two tag orders, which are
 * enforced by tracking the last accepted Command. An out-of-order tag, bad certificate or missing
 * completion returns a data error.
 */
package com.oplus.cardigitalkey.dkf.processor

import apdu.Apdu
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import app.carkey.crypto.CertificateHelper
import app.carkey.flow.PairingFlow
import app.report.DigitalKeyStatistics
import java.security.cert.X509Certificate

/**
 * 处理 WRITE DATA 指令
 *
 * 校验数据顺序是否正确，如果成功，则后续流程可以进行下一步
 * 不成功则按照规范返回错误码
 */
class WriteDataProcessor(type: Int) : ApduProcessor(type) {
    companion object {
    }

    /**
     * Records the last recognised element while walking the TLV list. Each tag is accepted only
     * when this value is one of a fixed set, which is how order is enforced. OPAQUE_ATTESTATION is
     * reached only in the post-creation list; the other values except NONE and COMPLETION only in
     * the pre-creation list.
     */
    enum class Command {
        NONE,
        ENDPOINT_DATA_CREATION,
        VEHICLE_PUBLIC_KEY_CERTIFICATE,
        OPAQUE_ATTESTATION,
        INTERMEDIATE_CERTIFICATE,
        MAILBOX_MAPPING,
        DEVICE_CONFIGURATION,
        COMPLETION,
    }

    /**
     * Runs once per WRITE DATA block. The only state carried between blocks is
     * endpoint.mWriteDataPayloadBuffer, so the blocks of one sequence must reach the same endpoint
     * in order. Each failed check returns its own error response at once. fetchMore is 2 on an
     * intermediate block and stays 0 on every other path.
     */
    override fun process(endpoint: CarKeyEndpoint, data: ByteArray): ApduResponse {
        var decryptCommand = data
        var fetchMore:Int? = 0
        Logger2.debug("WriteDataProcessor", "Start Write Data process")
        DigitalKeyStatistics.setStage("COMMAND_WRITE_DATA")
        // For a friend's key the block is used as received, and the reply is later built without
        // SCP03. Otherwise mScp03ReceiverExecutor must be set, or the !! throws.
        if (!(endpoint.mWriteDataForFriend)) {
            decryptCommand = endpoint.mScp03ReceiverExecutor!!.processCommand(data)
        }

        // An empty array from processCommand, or an empty block in friend mode, is rejected as
        // commandFailed before the APDU is parsed.
        if (decryptCommand.isEmpty()) {
            Logger2.error("WriteDataProcessor", "WRITE DATA Process Failed")
            DigitalKeyStatistics.setPostInitCode("CODE_WRITE_DATA_DECRYPT_FAIL")
            return buildDefaultResponse(endpoint,
                "writeData", ApduResponses.commandFailed())
        }

        val apdu = Apdu(decryptCommand)
        var command = Command.NONE
        // With no data field there is nothing to buffer, so the block fails here rather than later
        // in the concatenation.
        if (apdu.payload == null) {
            Logger2.error("WriteDataProcessor", "payload is null")
            DigitalKeyStatistics.setPostInitCode("CODE_PAYLOAD_NULL_OR_NOT_DKF_AID")
            return buildDefaultResponse(endpoint,
                "writeData", ApduResponses.commandFailed())
        }

        // Rejects a block whose declared length does not fit its APDU case; the log shows Lc next
        // to the real payload size.
        if (!apdu.isValidCase()) {
            Logger2.error(
                "WriteDataProcessor",
                "command length not right, Lc=" + apdu.lc + ", size = " + apdu.payload!!.size + ", return"
            )
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_LENGTH_WRONG")
            return buildDefaultResponse(endpoint,
                "writeData", ApduResponses.wrongLength())
        }

        // Only CLA 0x84 and INS 0xD4 with P1P2 of 0000 or 8000 pass. Past this check, P1 is
        // therefore either 0x00 or 0x80.
        if (!isStoreDataCommand(apdu)) {
            Logger2.error("WriteDataProcessor", "cmd not match")
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_NOT_MATCH")
            return buildDefaultResponse(endpoint,
                "writeData", ApduResponses.commandNotMatch())
        }

        // The buffer is reset once the final block of a sequence arrives, before it is parsed,
        // so a rejected sequence leaves no blocks behind in it.
        endpoint.mWriteDataPayloadBuffer = endpoint.mWriteDataPayloadBuffer + apdu.payload!!
        Logger2.debug("WriteDataProcessor", "WriteData, data received: " + ByteUtils.toHex(endpoint.mWriteDataPayloadBuffer))
        Logger2.debug("WriteDataProcessor", "decrypted command payload= " + ByteUtils.toHex(apdu.payload))
        Logger2.debug("WriteDataProcessor", "apdu p1 = " + apdu.p1)
        // P1 0x00 marks a block that is not the last, so it is only buffered and answered with an
        // SCP03-wrapped 9000. For example, 200 bytes sent with P1 0x00 and then 100 bytes with P1
        // 0x80 give one early 9000, then a 300-byte buffer parsed on the second call.
        if (apdu.p1.toInt() == 0x00) {
            val rapduDataStoreResponse = endpoint.mScp03ReceiverExecutor!!.genResponse(
                null,
                ByteUtils.intsToBytes(
                    0x90,
                    0x00
                )
            )
            fetchMore = 2
            return ApduResponse(rapduDataStoreResponse, fetchMore)
        }
        Logger2.debug(
            "WriteDataProcessor",
            "WriteData, whole data received length = " + endpoint.mWriteDataPayloadBuffer.size
        )
        val wholePayload = endpoint.mWriteDataPayloadBuffer
        endpoint.mWriteDataPayloadBuffer = ByteArray(0)
        // Splits the joined payload into top-level TLV elements. Tags are compared with
        // contentEquals because == on byte arrays compares references.
        val tlvCommand = TlvElementList(wholePayload)
        Logger2.debug("WriteDataProcessor", "tlvCommand = $tlvCommand")
        // 登记前写入
        if (endpoint.mWriteDataForFriend
                || (endpoint.mCurrentFlow as PairingFlow).stateMachine?.isInPhaseTwoBefore() == true) {
            // Friend writes always take this branch, whatever the flow phase. Otherwise
            // mCurrentFlow must be a PairingFlow or the cast throws, and the phase check chooses
            // between this list and the post-creation one.
            Logger2.debug("WriteDataProcessor", "write command before create")
            DigitalKeyStatistics.setStage("COMMAND_WRITE_DATA_BEFORE_CREATE")
            // The joined payload is stored before any element is validated, so it stays on the
            // endpoint even when the loop below rejects the data.
            endpoint.mWriteDataPayloadBeforeCreate = wholePayload
            // Expected order is 7F4A, 7F4B, an optional 7F4C, 7F4D, 7F4E, then 5F5F. An
            // unrecognised tag leaves command unchanged and is skipped, so it may appear anywhere
            // in the list.
            for (element in tlvCommand.getElementList()) {
                Logger2.debug("WriteDataProcessor", "before process mLastCommand= $command")
                when (element.tag.contentEquals(ByteUtils.intsToBytes(0x7F, 0x4A))) {
                    true -> {
                        // 7F4A must be the first recognised element. A second 7F4A fails because
                        // command is no longer NONE.
                        if (command != Command.NONE) {
                            Logger2.error("WriteDataProcessor", "mLastCommand = $command, 1")
                            DigitalKeyStatistics.setPostInitCode("CODE_DATA_NOT_IN_ORDER + 7F4A")
                            return buildDefaultResponse(endpoint,
                                "writeData", ApduResponses.dataError())
                        }
                        CarKeyEndpointManager.parseEndpointCreationData(element, endpoint)
                        command = Command.ENDPOINT_DATA_CREATION
                    }

                    else -> {
                        when (element.tag.contentEquals(ByteUtils.intsToBytes(0x7F, 0x4B))) {
                            true -> {
                                // The vehicle certificate is accepted only directly after the
                                // creation data.
                                if (command != Command.ENDPOINT_DATA_CREATION) {
                                    Logger2.error("WriteDataProcessor", "mLastCommand = $command, 2")
                                    DigitalKeyStatistics.setPostInitCode("CODE_DATA_NOT_IN_ORDER + 7F4B")
                                    return buildDefaultResponse(endpoint,
                                        "writeData", ApduResponses.dataError())
                                }
                                val certificate: X509Certificate
                                try {
                                    // Any exception here is caught and mapped to dataError,
                                    // including the one a null value raises at !!.
                                    certificate = CertificateHelper.parseCertificate(element.value!!)
                                } catch (e: Exception) {
                                    Logger2.error("WriteDataProcessor", "vehicle public key cert format error, exit")
                                    DigitalKeyStatistics.setPostInitCode("CODE_VEHICLE_PK_CERT_ERROR")
                                    return buildDefaultResponse(endpoint,
                                        "writeData", ApduResponses.dataError())
                                }
                                // The certificate is stored on the endpoint as soon as it parses,
                                // so it remains set even if a later element fails.
                                endpoint.vehiclePublicKeyCertificate = certificate
                                command = Command.VEHICLE_PUBLIC_KEY_CERTIFICATE
                            }

                            else -> {
                                when (element.tag.contentEquals(ByteUtils.intsToBytes(0x7F, 0x4C))) {
                                    true -> {
                                        // The intermediate certificate may only follow the vehicle
                                        // certificate, and at most once.
                                        if (command != Command.VEHICLE_PUBLIC_KEY_CERTIFICATE) {
                                            Logger2.error("WriteDataProcessor", "mLastCommand = $command, 3")
                                            DigitalKeyStatistics.setPostInitCode("CODE_DATA_NOT_IN_ORDER + 7F4C")
                                            return buildDefaultResponse(endpoint,
                                                "writeData", ApduResponses.dataError())
                                        }
                                        val certificate: X509Certificate
                                        try {
                                            certificate = CertificateHelper.parseCertificate(element.value!!)
                                        } catch (e: Exception) {
                                            Logger2.error("WriteDataProcessor", "vehicle intermediate cert format error, exit")
                                            DigitalKeyStatistics.setPostInitCode("CODE_INTERMEDIATE_CERT_ERROR")
                                            return buildDefaultResponse(endpoint,
                                                "writeData", ApduResponses.dataError())
                                        }
                                        endpoint.intermediateCertificate = certificate
                                        command = Command.INTERMEDIATE_CERTIFICATE
                                    }

                                    else -> {
                                        when (element.tag.contentEquals(
                                            ByteUtils.intsToBytes(
                                                0x7F,
                                                0x4D
                                            )
                                        )) {
                                            true -> {
                                                // Accepting either earlier state makes the
                                                // intermediate certificate optional. Both 7F4B,7F4D
                                                // and 7F4B,7F4C,7F4D pass this check.
                                                if (command != Command.INTERMEDIATE_CERTIFICATE &&
                                                        command != Command.VEHICLE_PUBLIC_KEY_CERTIFICATE) {
                                                    Logger2.error("WriteDataProcessor", "mLastCommand = $command, 4")
                                                    DigitalKeyStatistics.setPostInitCode("CODE_DATA_NOT_IN_ORDER + 7F4D")
                                                    return buildDefaultResponse(endpoint,
                                                        "writeData", ApduResponses.dataError())
                                                }
                                                CarKeyEndpointManager.parseMailboxMapping(element, endpoint)
                                                command = Command.MAILBOX_MAPPING
                                            }

                                            else -> {
                                                when(element.tag.contentEquals(ByteUtils.intsToBytes(0x7F, 0x4E))) {
                                                    true -> {
                                                        // Device configuration must come directly after the
                                                        // mailbox mapping.
                                                        if (command != Command.MAILBOX_MAPPING) {
                                                            Logger2.error("WriteDataProcessor", "mLastCommand = $command, 5")
                                                            DigitalKeyStatistics.setPostInitCode("CODE_DATA_NOT_IN_ORDER + 7F4E")
                                                            return buildDefaultResponse(endpoint,
                                                            "writeData", ApduResponses.dataError())
                                                        }
                                                        CarKeyEndpointManager.parseDeviceConfiguration(element, endpoint)
                                                        command = Command.DEVICE_CONFIGURATION
                                                    }

                                                    else -> {
                                                        when (element.tag.contentEquals(
                                                            ByteUtils.intsToBytes(0x5F, 0x5F)
                                                        )) {
                                                            true -> {
                                                                // COMPLETION is allowed after itself, so repeated
                                                                // 5F5F elements pass. Any other recognised tag after
                                                                // it fails, because none of them accepts COMPLETION
                                                                // as the prior state.
                                                                if (command != Command.DEVICE_CONFIGURATION &&
                                                                        command != Command.COMPLETION) {
                                                                    Logger2.error("WriteDataProcessor", "mLastCommand = $command, 6")
                                                                    DigitalKeyStatistics.setPostInitCode("CODE_DATA_NOT_IN_ORDER + 5F5F")
                                                                    return buildDefaultResponse(
                                                                    endpoint,
                                                                    "writeData", ApduResponses.dataError())
                                                                }
                                                                command = Command.COMPLETION
                                                            }

                                                            else -> {}
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Logger2.debug("WriteDataProcessor", "after process command= $command")
            }

            // Ends with dataError when 5F5F never arrived. This includes a list with no recognised
            // tags at all, where command is still NONE.
            if (command != Command.COMPLETION) {
                Logger2.error("WriteDataProcessor", "Data not complete, completion lost, return")
                DigitalKeyStatistics.setPostInitCode("CODE_DATA_NOT_IN_ORDER + COMPLETION")
                return buildDefaultResponse(endpoint,
                    "writeData", ApduResponses.dataError())
            }

            if (!(endpoint.mWriteDataForFriend)) {
                Logger2.debug("WriteDataProcessor", "pairingData.vehicleOEMName 2-2 =" + endpoint.vehicleOemName)
                // Outside friend mode, a CA of type 0x02 must be configured for the vehicle OEM
                // name, or the reply is dataNotFound. vehicleOemName must already be non-null
                // here, or the !! throws.
                if (ConfigureManager.getVehicleCaByType(endpoint.vehicleOemName!!, 0x02) == null) {
                    Logger2.error("WriteDataProcessor", "instance ca not exist, return")
                    DigitalKeyStatistics.setPostInitCode("CODE_INSTANCE_CA_NOT_EXIST")
                    return buildDefaultResponse(endpoint,
                        "writeData", ApduResponses.dataNotFound())
                }
                // The key being made is filed under the vehicle it now knows, so a later pairing keeps it.
                CarKeyEndpointManager.updateEndpoint(endpoint)
            }
            Logger2.debug("WriteDataProcessor", "mLastCommand = $command")
        } else if ((endpoint.mCurrentFlow as PairingFlow).stateMachine?.isInPhaseTwoAfter() == true) {
            // After key creation, only an optional 5F5A attestation followed by 5F5F is accepted.
            // 5F5F on its own is enough.
            Logger2.debug("WriteDataProcessor", "write command after create")
            DigitalKeyStatistics.setStage("COMMAND_WRITE_DATA_AFTER_CREATE")
            // As before creation, the payload is stored before its elements are checked.
            endpoint.mWriteDataPayloadAfterCreate = wholePayload
            for (element in tlvCommand.getElementList()) {
                Logger2.debug("WriteDataProcessor", "command before process = $command")
                when (element.tag.contentEquals(ByteUtils.intsToBytes(0x5F, 0x5A))) {
                    true -> {
                        // 5F5A is accepted only as the first recognised element; a repeat fails.
                        if (command != Command.NONE) {
                            Logger2.error("WriteDataProcessor", "mLastCommand = $command, 1")
                            DigitalKeyStatistics.setPostInitCode("CODE_DATA_NOT_IN_ORDER + 5F5A")
                            return buildDefaultResponse(endpoint,
                                "writeData", ApduResponses.dataError())
                        }
                        endpoint.opaqueDKAttestation = element.value
                        // The flag is set together with the attestation value, as soon as the
                        // element is read.
                        endpoint.opaqueDataGetFromDKF = true
                        command = Command.OPAQUE_ATTESTATION
                    }
                    else -> {
                        when (element.tag.contentEquals(ByteUtils.intsToBytes(0x5F, 0x5F))) {
                            true -> {
                                // Here 5F5F may follow only NONE or OPAQUE_ATTESTATION. Unlike the
                                // pre-creation list, a second 5F5F after COMPLETION fails.
                                if (command != Command.NONE && command != Command.OPAQUE_ATTESTATION) {
                                    Logger2.error("WriteDataProcessor", "mLastCommand = $command, 2")
                                    DigitalKeyStatistics.setPostInitCode("CODE_DATA_NOT_IN_ORDER + 5F5F")
                                    return buildDefaultResponse(endpoint,
                                        "writeData", ApduResponses.dataError())
                                }
                                command = Command.COMPLETION
                            }

                            else -> {}
                        }
                    }
                }
                Logger2.debug("WriteDataProcessor", "command after process = $command")
            }

            // Without a 5F5F the post-creation data is incomplete and the command fails.
            if (command != Command.COMPLETION) {
                Logger2.error("WriteDataProcessor", "Data not complete, completion lost, return")
                DigitalKeyStatistics.setPostInitCode("CODE_DATA_NOT_IN_ORDER + COMPLETION")
                return buildDefaultResponse(endpoint,
                    "writeData", ApduResponses.dataError())
            }
        }
        // When the state machine reports neither phase, no element is checked and execution comes
        // straight here.
        endpoint.mWriteDataPayloadBuffer = ByteArray(0)
        if (!(endpoint.mWriteDataForFriend)) {
            // The final 9000 is wrapped by SCP03 like the intermediate ones, and fetchMore is
            // still 0 on this path.
            val rapduFinal: ByteArray = endpoint.mScp03ReceiverExecutor!!.genResponse(
                null,
                ByteUtils.intsToBytes(
                    0x90,
                    0x00
                )
            )
            return ApduResponse(rapduFinal, fetchMore)
        } else {
            // Friend writes are answered with no response bytes.
            return ApduResponse(null, fetchMore)
        }
    }

    /**
     * Checks the re-serialised APDU. Its total size must be 6 to 255 bytes, and it must start with
     * 84 D4 followed by P1P2 of 0000 or 8000. A bare 4-byte header therefore never passes.
     */
    fun isStoreDataCommand(apdu: Apdu) : Boolean{
        return (apdu.toByteArray().size in 6..255 &&
                (ByteUtils.startsWith(apdu.toByteArray(), ByteUtils.intsToBytes(0x84, 0xD4, 0x00, 0x00)) ||
                        ByteUtils.startsWith(apdu.toByteArray(), ByteUtils.intsToBytes(0x84, 0xD4, 0x80, 0x00))))
    }
}
