/*
 * Creates a digital-key endpoint on the secure element from a stored CarKeyEndpoint and keeps what
 * the chip returns. execute builds a TLV list from the endpoint configuration and the certificate
 * chain and writes it with WriteBufferExec. It then triggers creation with ChipsetAwareExec and
 * reads the issued certificate back with ReadBufferExec, using the length given in the creation
 * response. From that certificate it takes a key-slot value and derives keyId before saving the
 * endpoint. Every failure after a successful init records a statistics code, calls deInit and
 * returns false.
 */
package app.cardkey.task

import android.annotation.SuppressLint
import android.content.Context
import app.carkey.crypto.CertificateHelper
import app.carkey.provider.Scp03Executors.Scp03Sender
import app.report.DigitalKeyStatistics
import apdu.exec.ChipsetAwareExec
import apdu.exec.ReadBufferExec
import apdu.exec.WriteBufferExec
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.dkf.storage.CarkeyRkeDataHelper
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1ObjectIdentifier

class CreateEndpointTask(private var endpointData: CarKeyEndpoint,
                         context: Context,
                         callback: Scp03Sender?
) : BasicOmaTask(
    context, callback
) {
    @SuppressLint("UnsafeHashAlgorithmDetector")
    fun execute(): Boolean {
        // This early exit is the only failure return that does not call deInit.
        if (!isInitialized) {
            Logger2.error(TAG, "init false")
            DigitalKeyStatistics.setPostInitCode("CODE_CREATE_ENDPOINT_INIT_FAIL")
            return false
        }

        // Elements go in this order: configuration, vehicle OEM CA (tag 7F28), optional
        // intermediate (7F4C), then optional vehicle public key certificate (7F4B); encode() later
        // serializes them in the same order.
        val certList = TlvElementList()
        val endpointConfig =
            CarKeyEndpointManager.toTlvElement(endpointData)
        if (endpointConfig == null)
        {
            Logger2.error(TAG, "EndpointConfiguration some element is null")
            DigitalKeyStatistics.setPostInitCode("CODE_CREATE_ENDPOINT_CONFIGURATION_NULL")
            deInit()
            return false
        }
        certList.add(endpointConfig)
        if (endpointData.vehicleOemName == null)
        {
            Logger2.error(TAG, "vehicleOEMName is null!")
            DigitalKeyStatistics.setPostInitCode("CODE_CREATE_ENDPOINT_VEHICLE_OEM_NULL")
            deInit()
            return false
        }
        val vehicleOemCaCertificate =
            ConfigureManager.getVehicleCaByType(endpointData.vehicleOemName!!,
                1)//type =1 Vehicle_oem_ca

        if (vehicleOemCaCertificate == null)
        {
            Logger2.error(TAG, "vehicleOemCaCertificate is null!")
            DigitalKeyStatistics.setPostInitCode("CODE_CREATE_ENDPOINT_VEHICLE_CA_CERT_NULL")
            deInit()
            return false
        }
        else {
            Logger2.debug(TAG, "vehicleOemCaCertificate = $vehicleOemCaCertificate")
        }

        // The !! throws if no root certificate comes back, and nothing here catches it, so that
        // case reaches the caller as an exception instead of a false result.
        val deviceOemCaCertificate = ConfigureManager.getRootCertificate()!!
        Logger2.debug(TAG, "deviceOemCaCertificate = $deviceOemCaCertificate")
        // Like the two checks below, this verification result is only logged and never stops
        // creation.
        Logger2.info(
            TAG, "Verify deviceOemCaCertificate to vehicleOemCaCertificate signed by deviceOemCa: " + CertificateHelper.verifyWithCaCertificate
                (ConfigureManager.getRootCertificate()!!, vehicleOemCaCertificate)
        )

        certList.add(
            TlvElement(
                ByteUtils.intsToBytes(0x7F, 0x28),
                vehicleOemCaCertificate.encoded
            )
        )

        val intermediateCertificate = endpointData.intermediateCertificate
        if (intermediateCertificate != null) {
            Logger2.debug(
                TAG, "intermediateCertificate = " +
                        intermediateCertificate
            )
            Logger2.info(
                TAG, "Verify vehicleOemCaCertificate to intermediateCertificate: " + CertificateHelper.verifyWithCaCertificate(
                    vehicleOemCaCertificate, intermediateCertificate
                )
            )

            certList.add(
                TlvElement(
                    ByteUtils.intsToBytes(0x7F, 0x4C),
                    intermediateCertificate.encoded
                )
            )
        }

        // When this certificate is missing the flow continues, and the list is sent without a 7F4B
        // element.
        val vehiclePublicKeyCertificate = endpointData.vehiclePublicKeyCertificate
        if (vehiclePublicKeyCertificate == null) {
            Logger2.error(TAG, "vehiclePublicKeyCertificate is null!")
        }
        else {
            Logger2.debug(
                TAG, "vehiclePublicKeyCertificate = " +
                        vehiclePublicKeyCertificate
            )
            // The issuer used for this check is the intermediate certificate when one exists,
            // otherwise the vehicle OEM CA.
            Logger2.info(
                TAG, "Verify vehiclePublicKeyCertificate signed by vehicleOemCa: " + CertificateHelper
                    .verifyWithCaCertificate(
                        if (intermediateCertificate == null) vehicleOemCaCertificate else
                            intermediateCertificate,
                        vehiclePublicKeyCertificate
                    )
            )

            certList.add(
                TlvElement(
                    ByteUtils.intsToBytes(0x7F, 0x4B),
                    vehiclePublicKeyCertificate.encoded
                )
            )
        }
        Logger2.debug(TAG, "Cert = $certList")
        val sendBuffer = certList.encode()
        // ChipsetAwareExec gets only the callback and the channel, so the chain has to be in the
        // chip buffer before it runs.
        var execute = WriteBufferExec(sendBuffer, callback, channel).execute()
        if (execute.result != 0) {
            Logger2.error(TAG, "WriteBufferExec Failed!")
            DigitalKeyStatistics.setPostInitCode("CODE_CREATE_ENDPOINT_WRITE_BUFFER_FAIL")
            deInit()
            return false
        }
        execute = ChipsetAwareExec(callback, channel).execute()
        if (execute.result != 0) {
            Logger2.error(TAG, "CreateEndpointExec Failed!")
            DigitalKeyStatistics.setPostInitCode("CODE_CREATE_ENDPOINT_EXEC_FAIL")
            deInit()
            return false
        }

        // The first two response bytes form a big-endian length, and masking with 0xFF stops sign
        // extension. For example, 0x01 0x2C gives 1*256 + 44 = 300 bytes to read, while an
        // unmasked byte 0x9A would count as -102.
        val certSize = ((execute.data[0].toInt() and 0xFF) * 256 + (execute.data[1].toInt() and 0xFF))
        execute = ReadBufferExec(certSize, callback, channel).execute()
        if (execute.result != 0) {
            Logger2.error(TAG, "Read buffer failed, deinit")
            DigitalKeyStatistics.setPostInitCode("CODE_CREATE_ENDPOINT_READ_BUFFER_FAIL")
            deInit()
            return false
        }
        var cert: X509Certificate
        try {
            // Any failure in this block lands in the catch and ends creation. That covers a
            // certificate that does not parse, a missing extension (getExtensionValue returns
            // null), a wrong ASN.1 type in a cast, or a sequence with fewer than seven elements.
            cert = CertificateHelper.parseCertificate(execute.data)
            val oid = ASN1ObjectIdentifier("1.3.6.1.4.1.41577.5.4").intern()
            val keySlotVenderExt = cert.getExtensionValue(oid.id)
            // getExtensionValue returns the value still wrapped in a DER OCTET STRING, so it is
            // unwrapped once here and its octets are parsed again as a SEQUENCE.
            val keySlotASN1Stream = ASN1InputStream(ByteArrayInputStream(keySlotVenderExt))
            val keySlotDEROctetStr = keySlotASN1Stream.readObject() as ASN1OctetString
            val venderSeq = ASN1InputStream(ByteArrayInputStream(keySlotDEROctetStr.octets)).readObject() as ASN1Sequence
            // Index 6 is the seventh element of the sequence, and its raw octets become
            // initKeySlot.
            val keySlotV = venderSeq.getObjectAt(6) as ASN1OctetString
            endpointData.endpointConfiguration.initKeySlot = keySlotV.octets
            Logger2.debug(TAG, "digitalkey cert is " + ByteUtils.toHex(cert.encoded))
            Logger2.debug(TAG, "digitalkey cert is $cert")
        } catch (e: Exception) {
            Logger2.error(TAG, "Cert not valid, deinit")
            DigitalKeyStatistics.setPostInitCode("CODE_CREATE_ENDPOINT_CERT_INVALID")
            deInit()
            return false
        }

        val prefix = ByteUtils.hexToBytes("0000000000000000000000000000000000000000000000000000000000000000")
        val pubKey = cert.publicKey as ECPublicKey
        // BigInteger.toByteArray gives a minimal signed encoding, which can be shorter than 32
        // bytes or 33 bytes long with a leading sign byte. Prepending 32 zero bytes and keeping
        // the last 32 yields a fixed 32-byte value. A 31-byte X becomes 0x00 followed by X, and a
        // 33-byte X loses its leading 0x00.
        var x = pubKey.w.affineX.toByteArray()
        x = prefix.plus(x)
        var y = pubKey.w.affineY.toByteArray()
        y = prefix.plus(y)
        Logger2.debug(TAG, "x is " + ByteUtils.toHex(x) + ", y is " + ByteUtils.toHex(y))

        val xx: ByteArray = ByteUtils.hexToBytes("04")
        val xxx = xx.plus(x.copyOfRange(x.size - 32, x.size))
        val yyy = y.copyOfRange(y.size - 32, y.size)
        // keyId is the 20-byte SHA-1 digest of the 65 bytes 0x04 || X || Y.
        val keyId = MessageDigest.getInstance("SHA-1").digest(xxx.plus(yyy))
        endpointData.keyId = keyId
        Logger2.debug(TAG, "Create Endpoint success!! keyId = " + ByteUtils.toHex(endpointData.keyId))
        // endpointCert holds the bytes exactly as read from the buffer, and keyId and initKeySlot
        // are already set, so the object passed to save carries all three.
        endpointData.endpointCert = execute.data
        CarkeyRkeDataHelper.save(endpointData)
        Logger2.debug(TAG, "Create Endpoint success!!")
        deInit()
        return true
    }

    companion object {
        private const val TAG = "CreateEndpointTask"
    }
}
