/*
 * Reads the creation certificate stored for one key ID and turns it into a KeyInfo2. A
 * GetDataExec2 request keyed by `keyId` reports a buffer size, and ReadBufferExec fetches that
 * buffer. CertificateHelper decodes the buffer as X.509, and the subject, the issuer and a custom
 * extension fill in the role, issuer code, serial and vehicle identifier. Each return after the
 * initialization check calls `deInit()` first.
 */
package app.cardkey.task

import android.content.Context
import app.carkey.crypto.CertificateHelper
import app.carkey.provider.Scp03Executors
import apdu.exec.GetDataExec2
import apdu.exec.ReadBufferExec
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger
import java.io.ByteArrayInputStream
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence

/**
 * Get detailed info for a key id.
 *
 * @param keyId the key ID
 */
internal class GetKeyInfoTask(
    private val keyId: ByteArray,
    context: Context,
    callback: Scp03Executors.Scp03Sender?
) : BasicOmaTask(context, callback) {

    companion object {
        private const val TAG = "GetKeyInfoTask"
    }

    /**
     * detailed key information.
     *
     * @param role the carkey role
     * @param serial the car key serial
     * @param issuerCode the last four characters of the issuer name
     * @param vehicleName the vehicle identifier as hex
     * @param challenge the response data of a failed read
     */
    class KeyInfo2 {
        /**
         * Defaults hold until the certificate is parsed: role OWNER, a six-byte zero serial, null
         * names, and the default APDU response as the challenge.
         */
        var role: String = "OWNER"
        var serial: ByteArray = ByteArray(6) { 0x00.toByte() }
        var issuerCode: String? = null
        var vehicleName: String? = null
        var challenge: ByteArray = ApduResponses.defaultResponse()
    }

    /**
     * Get keyID information.
     *
     * @return KeyInfo2  detailed carKey information
     */
    fun getKeyInfo(): KeyInfo2? {
        if (!isInitialized) {
            Logger.error(TAG, "Init Failed")
            return null
        }

        // Created before any command so that the APDU failure paths can return it carrying the
        // failing response in `challenge`.
        val key: KeyInfo2 = KeyInfo2()

        // Creation endpoint
        var creationResult =
            GetDataExec2(
                callback,
                channel,
                0x02.toByte(),
                0x00.toByte(),
                keyId
            ).execute()
        // An APDU failure returns a KeyInfo2 rather than null. Null is kept for an uninitialized
        // task or for certificate and extension parse failures.
        if (creationResult.result == 1) {
            Logger.error(TAG, "execute view creation endpoint failed, return")
            key.challenge = creationResult.data
            deInit()
            return key
        }

        // read internal data
        creationResult = ReadBufferExec(
            ByteUtils.bytesToUnsignedInt(creationResult.data.copyOfRange(0, creationResult.data.size - 2)),
            callback,
            channel
        ).execute()
        if (creationResult.result == 1) {
            Logger.error(TAG, "read view creation endpoint internal buffer failed, return")
            key.challenge = creationResult.data
            deInit()
            return key
        }

        val cert: X509Certificate
        try {
            cert = CertificateHelper.decodeCertificate(creationResult.data)
        } catch (e: Exception) {
            Logger.error(TAG, "endpoint creation endpoint decoding failed, return")
            deInit()
            return null
        }
        Logger.debug(TAG, "vehicleOemName name is ${cert.subjectDN.name}")
        // Any subject that does not contain "CN=DIGK.OWNR" (case-sensitive) is marked SHARED.
        if (!cert.subjectDN.name.contains("CN=DIGK.OWNR", false)) {
            key.role = "SHARED"
        }
        Logger.debug(TAG, "issuerDN.name is ${cert.issuerDN.name}")

        // Takes the last four characters of the issuer distinguished name string.
        key.issuerCode = cert.issuerDN.name.substring(cert.issuerDN.name.length - 4, cert.issuerDN.name.length)

        // getExtensionValue returns the DER-encoded extension value, or null when the extension is
        // absent. A null then fails inside the try below and yields null.
        val bytes = cert.getExtensionValue(ASN1ObjectIdentifier("1.3.6.1.4.1.41577.5.4").intern().id)

        try {
            // The extension value is an OCTET STRING whose contents are themselves a DER SEQUENCE,
            // so two decoding passes are needed.
            val octs = ASN1InputStream(ByteArrayInputStream(bytes)).readObject() as ASN1OctetString

            val vsi = ASN1InputStream(ByteArrayInputStream(octs.octets)).readObject() as ASN1Sequence

            // Element 6 of the sequence is taken as the serial and element 1 as the vehicle
            // identifier. A missing element or a wrong type throws and returns null.
            val serial = vsi.getObjectAt(6) as ASN1OctetString
            key.serial = serial.octets

            val vehicle = vsi.getObjectAt(1) as ASN1OctetString
            key.vehicleName = ByteUtils.toHex(vehicle.octets)
        } catch (e: Exception) {
            Logger.error(TAG, "can't get vehicle identifier from cert, return")
            deInit()
            return null
        }
        deInit()
        return key
    }
}
