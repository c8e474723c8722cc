/*
 * Creates an instance CA on a secure element through a fixed sequence of APDU executors, has its
 * request signed by SignNetTask, and on every chipset type except TMS_THN31S writes the signed
 * certificate back and reads the resulting certificate. Every step checks its executor's result; a
 * nonzero result, a null signature or a parse error calls deInit and returns null. deInit also
 * runs on success, so one call uses and releases the channel inherited from BasicOmaTask. The
 * method needs isInitialized to be true and returns the request bytes read in step 2.
 */
package app.cardkey.task

import android.content.Context
import app.carkey.provider.Scp03Executors
import apdu.exec.DkaExecutor
import apdu.exec.CreateCaExec
import apdu.exec.ReadBufferExec
import apdu.exec.WriteBufferExec
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.task.net.SignNetTask
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.DERUTF8String

/**
 * create instance CA and have it signed by the device OEM CA.
 *
 */
class CreateCaTask(private var vehicleOemName: String, context: Context, callback: Scp03Executors.Scp03Sender?) : BasicOmaTask(context, callback) {

    /**
     * Runs every step on the same callback and channel, so the executors must be called in this
     * order; each step works on the buffer left by the one before.
     */
    fun createInstanceCa(): ByteArray? {
        if (!isInitialized) {
            Logger2.error(TAG, "Init Failed")
            return null
        }

        var csr = ByteArray(0)
        val csrWithOutTag7F4E = ByteArray(0)
        val createCaResponse: DkaExecutor.ExecuteResult

        // The vehicle OEM name is wrapped as a DER UTF8String, so the TLV value carries its own
        // ASN.1 tag and length, not raw characters.
        val vehicleOemNameDerUtf8 = DERUTF8String(vehicleOemName).encoded

        val createCaTlv = TlvElementList()
        createCaTlv.add(TlvElement(ByteUtils.intsToBytes(0x42), vehicleOemNameDerUtf8))

        // first step: creat instance CA
        if (ConfigUtil.chipsetType() == ConfigUtil.CHIPSET_TYPE.TMS_THN31S) {
            // The TMS_THN31S chipset type is sent mode byte 0x0E, and all other chipset types
            // 0x01, with the same TLV payload.
            createCaResponse = CreateCaExec(createCaTlv.encode(), 0x0E, callback, channel).execute()
        } else {
            createCaResponse = CreateCaExec(createCaTlv.encode(), 0x01, callback, channel).execute()
        }

        if (createCaResponse.result != 0) {
            Logger2.error(TAG, "create instanca failed")
            this.deInit()
            return null
        }

        // 2.read instancCA(.x509)
        Logger2.debug(TAG, "READ INSTNCE CA: " + ByteUtils.toHex(createCaResponse.data))
        Logger2.debug(TAG, "size[0] = " + createCaResponse.data[0].toUByte()
                + ", size[1] = " + createCaResponse.data[1].toUByte()
                + ", full size = " + (createCaResponse.data[0].toInt() and 0xFF shl 8))
        // Reads the first two response bytes as a big-endian length; Kotlin evaluates the infix
        // calls left to right, so this is (b0 and 0xFF) shl 8. For example, 0x01 and 0x2C give 256
        // + 44 = 300 bytes to read.
        val fullSize = (createCaResponse.data[0].toInt() and 0xFF shl 8) + (createCaResponse.data[1].toInt() and 0xFF)
        val readBufferResponse1 = ReadBufferExec(fullSize, callback, channel).execute()

        if (readBufferResponse1.result != 0) {
            Logger2.error(TAG, "createCa fail")
            this.deInit()
            return null
        }

        if (ConfigUtil.chipsetType() == ConfigUtil.CHIPSET_TYPE.TMS_THN31S) {
            csr = csrWithOutTag7F4E + readBufferResponse1.data.copyOfRange(0, readBufferResponse1.data.size)
        } else {
            // On chipset types other than TMS_THN31S, the first five bytes of the read buffer are
            // dropped before the rest is used as the request.
            csr = csrWithOutTag7F4E + readBufferResponse1.data.copyOfRange(5, readBufferResponse1.data.size)
        }
        Logger2.debug(TAG, "Create InstanceCA success! vehicleOEM = $vehicleOemName")
        Logger2.debug(TAG, "INSTNCE CA csr: " + ByteUtils.toHex(csr))

        // 3.genetate instancCA(.x509)
        val signedInstanceCA = SignNetTask().execute(csr, vehicleOemName)

        if (signedInstanceCA != null) {
            Logger2.debug(TAG, "Instance CA Certificate signed by Device OEM CA: " + ByteUtils.toHex(signedInstanceCA.encoded))
        } else {
            Logger2.error(TAG, "signedInstanceCA is null")
            this.deInit()
            return null
        }

        // 4.load instancCA(.x509)
        if (ConfigUtil.chipsetType() != ConfigUtil.CHIPSET_TYPE.TMS_THN31S) {
            val tag7F22 = ByteUtils.hexToBytes("7F22")
            // The DER-encoded signed certificate is wrapped under tag 7F22 before it is written to
            // the chip buffer.
            val signedInstanceCaTlv = TlvElement(tag7F22, signedInstanceCA.encoded).encode()
            Logger2.debug(TAG, "7F22+(Instance CA Certificate signed by Device OEM CA): "
                    + ByteUtils.toHex(signedInstanceCaTlv))

            val writeBufferResponse1 = WriteBufferExec(signedInstanceCaTlv, callback, channel).execute()
            if (writeBufferResponse1.result != 0) {
                Logger2.error(TAG, "WriteBufferExec Failed!")
                this.deInit()
                return null
            }

            // 5. create CA with 0x02, no data
            val createCaResponse2 = CreateCaExec(null, 0x02, callback, channel).execute()
            if (createCaResponse2.result != 0) {
                Logger2.error(TAG, "CreateCaExec02 Failed!")
                this.deInit()
                return null
            }

            // 6. create CA with 0x80 and the vehicle OEM name
            val createCaResponse3 = CreateCaExec(
                createCaTlv.encode(), 0x80.toByte(), callback, channel).execute()

            if (createCaResponse3.result != 0) {
                Logger2.error(TAG, "CreateCaExec80 Failed!")
                this.deInit()
                return null
            }
            Logger2.debug(TAG, "CreateCaExec80 resp: " + ByteUtils.toHex(createCaResponse3.data))

            // 7.C - APDU[ReadBuffer]
            Logger2.debug(TAG, "size[0] = " + createCaResponse3.data[0].toUByte()
                    + ", size[1] = " + createCaResponse3.data[1].toUByte()
                    + ", full size = " + (createCaResponse3.data[0].toInt() and 0xFF shl 8))

            // Uses the same two-byte big-endian length rule as step 2.
            val fullSize2 = (createCaResponse3.data[0].toInt() and 0xFF shl 8) + (createCaResponse3.data[1].toInt() and 0xFF)
            val readBufferResponse2 =
                ReadBufferExec(fullSize2, callback, channel).execute()

            if (readBufferResponse2.result != 0) {
                Logger2.debug(TAG, "createCa fail")
                this.deInit()
                return null
            }

            // 8. convert readBufferResponse2.data to x509
            val csr = csrWithOutTag7F4E + readBufferResponse2.data.copyOfRange(5, readBufferResponse2.data.size)
            Logger2.debug(TAG, "step3 INSTNCE CA x509(ReadBuffer): " + ByteUtils.toHex(csr))

            var resultNxpDKA509: X509Certificate? = null
            try {
                Logger2.debug(TAG, "trying to get x509 instance resultNxpDKA509")
                val cf = CertificateFactory.getInstance("X.509")
                val ByteArrayInputStreamOfCardkeyCert = ByteArrayInputStream(csr)
                // Parsing checks that the bytes read back form a valid X.509 certificate; any
                // exception ends the task with null.
                resultNxpDKA509 = cf.generateCertificate(ByteArrayInputStreamOfCardkeyCert) as X509Certificate
            } catch (e: Exception) {
                e.printStackTrace()
                Logger2.error(TAG, "generateCertificate Failed!")
                this.deInit()
                return null
            }

            // The non-null assertion holds here, because the catch block always returns.
            Logger2.debug(TAG, "generateCertificate instance CA(x509): " + ByteUtils.toHex(resultNxpDKA509!!.encoded))
        }

        this.deInit()
        // Returns the request bytes built in step 2 on every chipset type, after deInit has
        // released the channel.
        return csr
    }

    companion object {
        private const val TAG = "CreateCaTask"
    }
}
