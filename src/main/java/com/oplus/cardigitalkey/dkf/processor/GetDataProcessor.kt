/*
 * Answers a GET DATA command that arrives through the endpoint's SCP03 receiver executor. The
 * command is unwrapped, checked for shape and header, and then matched by its payload to one of
 * four items: a type 3 or type 2 vehicle CA certificate, the stored endpoint certificate, or the
 * friendly name as a D3 TLV. The chosen bytes are stored in the endpoint's mDataProviding, and the
 * first piece of at most 239 bytes is wrapped back through the same executor. While mDataProviding
 * is non-null, any new GET DATA is refused, so a chunked transfer has to finish before another
 * request can succeed. Each failure records a statistics code and returns a default response.
 */
package com.oplus.cardigitalkey.dkf.processor

import app.carkey.crypto.CertificateHelper
import app.report.DigitalKeyStatistics
import apdu.Apdu
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays

class GetDataProcessor(kind: Int) : ApduProcessor(kind) {
    /**
     * Runs its checks in a fixed order: decryption, payload presence, length, header and no
     * pending transfer. Only then does it look up the requested tag.
     */
    public override fun process(endPoint: CarKeyEndpoint, data: ByteArray): ApduResponse {
        Logger2.logDebug(TAG, "Start Get Data process")
        DigitalKeyStatistics.setStage("COMMAND_GET_DATA")
        val executor = endPoint.mScp03ReceiverExecutor!!
        // An empty result from processCommand is taken to mean the command could not be unwrapped.
        val payload = executor.processCommand(data)

        if (payload.isEmpty()) {
            Logger2.logError(TAG, "GET DATA Process Failed")
            DigitalKeyStatistics.setPostInitCode("CODE_GET_DATA_DECRYPT_FAIL")
            return this.buildDefaultResponse(endPoint, "getData", ApduResponses.commandFailed())
        }

        val request = Apdu(payload)

        if (request.payload == null) {
            Logger2.logError(TAG, "payload is null")
            DigitalKeyStatistics.setPostInitCode("CODE_PAYLOAD_NULL_OR_NOT_DKF_AID")
            return this.buildDefaultResponse(endPoint, "getData", ApduResponses.commandFailed())
        }

        // As the log line shows, this compares the declared Lc with the actual payload size.
        if (!request.isValidCase()) {
            val lc = request.lc
            Logger2.logError(TAG, "command length not right, Lc=" + lc + ", size = " + request.payload!!.size + ", return")
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_LENGTH_WRONG")
            return this.buildDefaultResponse(endPoint, "getData", ApduResponses.wrongLength())
        }

        // This checks the unwrapped command's own header, not the outer bytes that came in as
        // data.
        if (!this.isGetDataCommand(request)) {
            Logger2.logError(TAG, "cmd not match")
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_NOT_MATCH")
            return this.buildDefaultResponse(endPoint, "getData", ApduResponses.commandNotMatch())
        }

        // A leftover DataProvide means an earlier response still has bytes to send, so a second
        // transfer is not started.
        if (endPoint.mDataProviding != null) {
            Logger2.logError(TAG, "WRITE DATA Process Failed, data is not null")
            DigitalKeyStatistics.setPostInitCode("CODE_DATA_PROVIDING_NOT_NULL")
            return this.buildDefaultResponse(endPoint, "getData", ApduResponses.conditionsNotSatisfied())
        }

        var responseData: ByteArray? = null
        // The payload is the requested tag. Any tag other than 7F20, 7F22, 7F24 or D3 leaves
        // responseData null and ends at the data-not-found check below.
        val other = request.payload as ByteArray
        var remaining = false

        if (Arrays.equals(other, ByteUtils.intsToBytes(0x7f, 0x20))) {

            // vehicleOemName!! throws if the endpoint has no OEM name set. The same holds for
            // every branch that looks up a CA.
            val certificate = ConfigureManager.getVehicleCaByType(endPoint.vehicleOemName!!, 3)

            if (certificate == null) {
                Logger2.logError(TAG, "vehicle oem ca signed device oem ca cert not found, failed")
                DigitalKeyStatistics.setPostInitCode("CODE_SIGNED_DEVICE_OEM_CA_CERT_NULL")
                return this.buildDefaultResponse(endPoint, "getData", ApduResponses.dataNotFound())
            }

            responseData = certificate.encoded
            // The check against the type 1 CA is only logged, and the certificate is returned
            // whatever it gives. The check is skipped if no type 1 CA is configured.
            val result = ConfigureManager.getVehicleCaByType(endPoint.vehicleOemName!!, 1)?.let { CertificateHelper.verifyWithCaCertificate(it, certificate) }

            Logger2.logDebug(TAG, "Verify 20 = $result")

        } else if (Arrays.equals(other, ByteUtils.intsToBytes(0x7f, 0x22))) {

            val certificate2 = ConfigureManager.getVehicleCaByType(endPoint.vehicleOemName!!, 2)

            if (certificate2 == null) {
                Logger2.logError(TAG, "instance ca cert not found, failed")
                DigitalKeyStatistics.setPostInitCode("CODE_INSTANCE_CA_NOT_EXIST")
                return this.buildDefaultResponse(endPoint, "getData", ApduResponses.dataNotFound())
            }

            responseData = certificate2.encoded
            // The type 2 certificate is checked against the type 3 CA, and the check is skipped if
            // that CA is missing.
            val result = ConfigureManager.getVehicleCaByType(endPoint.vehicleOemName!!, 3)?.let { CertificateHelper.verifyWithCaCertificate(it, certificate2) }

            Logger2.logDebug(TAG, "Verify 22 = $result")

        } else if (Arrays.equals(other, ByteUtils.intsToBytes(0x7f, 0x24))) {

            // The stored endpoint certificate is returned as it is. The parse and verify below
            // only feed a log line.
            responseData = endPoint.endpointCert

            if (responseData == null) {
                Logger2.logError(TAG, "endpoint cert not found")
                DigitalKeyStatistics.setPostInitCode("CODE_ENDPOINT_CERT_NULL")
                return this.buildDefaultResponse(endPoint, "getData", ApduResponses.dataNotFound())
            }

            try {
                val certificate = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(responseData)) as X509Certificate
                // If no type 2 CA exists, the !! throws inside the try. The exception is printed,
                // and the certificate is still sent.
                val result = CertificateHelper.verifyWithCaCertificate(ConfigureManager.getVehicleCaByType(endPoint.vehicleOemName!!, 2)!!, certificate)

                Logger2.logDebug(TAG, "Verify 24 = $result")

            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else if (Arrays.equals(other, ByteUtils.intsToBytes(0xd3))) {
            Logger2.logDebug(TAG, "name is " + endPoint.friendlyName)
            // The friendly name's UTF-8 bytes are wrapped in a TLV with tag D3. A null
            // friendlyName throws here.
            responseData = TlvElement(ByteUtils.hexToBytes("D3"), endPoint.friendlyName!!.toByteArray(Charsets.UTF_8)).encode()
        }


        if (responseData == null) {
            Logger2.logError(TAG, "no certificate found, cert tag = " + ByteUtils.toHex(other))
            DigitalKeyStatistics.setPostInitCode("CODE_REQUESTED_ELEMENT_NULL")
            return this.buildDefaultResponse(endPoint, "getData", ApduResponses.dataNotFound())
        }

        Logger2.logDebug(TAG, "cert size = " + responseData!!.size + ", tag = " + ByteUtils.toHex(other) + ", cert = " + ByteUtils.toHex(responseData))

        // The record keeps the full data and a send offset, which starts at 0.
        endPoint.mDataProviding = CarKeyEndpoint.DataProvide(responseData, 0)

        // At most 239 bytes go out per response; status 0x61xx tells the reader that more data is left.
        var sw = ByteArray(2)
        var result = ByteArray(0)
        // Example: with 600 bytes, bytes 0 to 238 go out, current becomes 239 and 361 remain, so
        // the status is 6100. With 300 bytes, 61 remain and the status is 613D. Data of exactly
        // 239 bytes goes out whole with 9000.
        if (responseData.size > 239) {
            remaining = true
            var dataRemaining = responseData.size - 239
            var temp = Arrays.copyOfRange(responseData, 0, 239)
            result = result + temp
            endPoint.mDataProviding!!.current += 239
            sw[0] = 0x61.toByte()
            // SW2 carries the exact remaining count only when it fits within one more 239-byte
            // piece. Otherwise it is 00.
            sw[1] = if (dataRemaining > 239) 0x00.toByte() else (dataRemaining.toByte())
            Logger2.logDebug(TAG, "get data command responded, remain bytes = $dataRemaining")
        } else {
            result = result + responseData
            sw[0] = 0x90.toByte()
            sw[1] = 0x00
            // Clearing the record at once lets the next GET DATA pass the pending-transfer check.
            endPoint.mDataProviding = null
            Logger2.logDebug(TAG, "get data command responded, no remain bytes")
        }

        val responseExecutor = endPoint.mScp03ReceiverExecutor!!
        // The second argument is 2 when bytes are still pending and 0 when the data went out in
        // full.
        return if (remaining) ApduResponse(responseExecutor.genResponse(result, sw), 2) else ApduResponse(responseExecutor.genResponse(result, sw), 0)
    }

    fun isGetDataCommand(apdu: Apdu): Boolean {
        // Accepts a whole command of 7 to 255 bytes whose first four bytes are 84 CA 00 00.
        return (7 <= apdu.toByteArray().size && apdu.toByteArray().size < 256) && ByteUtils.startsWith(apdu.toByteArray(), ByteUtils.intsToBytes(0x84, 0xca, 0x00, 0x00))
    }

    companion object {
        const val TAG: String = "GetDataProcessor"
    }
}
