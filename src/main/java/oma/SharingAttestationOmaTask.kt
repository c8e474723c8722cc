/*
 * Builds a signed sharing attestation from a TLV request. generateAttestation reads four child
 * values of the first TLV element, and encodeTbsData packs them into a DER SEQUENCE. The hash of
 * those bytes is signed by SignOmaTask, and encodeSignature turns the 64-byte raw signature into a
 * DER SEQUENCE of two INTEGERs. encodeAttestation then joins the to-be-signed data and that
 * signature. A missing field, a failed signature or any exception on the way gives a null result
 * rather than a thrown error.
 */
package oma

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.HashUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERGeneralizedTime
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.ASN1EncodableVector

class SharingAttestationOmaTask(private val context: Context, private val sharingAttestationRequest: ByteArray) {

    companion object {
        private const val TAG = "SharingAttestationOmaTask"
    }

    fun generateAttestation(): ByteArray? {
        try {
            val tlvs = TlvElementList(sharingAttestationRequest)
            // first() throws if the request holds no TLV at all, and the catch below turns that
            // into null.
            val sharingAttestationReq = tlvs.elements.first()

            fun findChildValue(tag: ByteArray): ByteArray? {
                // Searches only the direct children of the first element and returns the value of
                // the first child whose tag bytes match; a missing tag or an element without
                // children gives null.
                return sharingAttestationReq.children?.elements?.find { it.tagBytes.contentEquals(tag) }?.value
            }

            val keyId = findChildValue(TlvTags.keyIdTag())
            val intermediateCertTlv = findChildValue(TlvTags.intermediateCertTag())
            val friendAccess = findChildValue(TlvTags.friendAccessTag())
            val sharingEnd = findChildValue(TlvTags.sharingEndTag())

            if (keyId == null || intermediateCertTlv == null || friendAccess == null || sharingEnd == null) {
                Logger2.error(TAG, "params is null,just return! ")
                return null
            }

            // Encode TBSData
            val tbsData = encodeTbsData(keyId, intermediateCertTlv, friendAccess, sharingEnd)
            // SignOmaTask.sign rejects any hash that is not 32 bytes, so a digest of another
            // length makes signing return null here.
            val dataHash = HashUtil.digest(tbsData)

            // Sign
            val signOmaTask = SignOmaTask.getInstance(AppUtil.getAppContext(), keyId, dataHash)
            val rawSignature = signOmaTask.sign() ?: return null

            // Encode signature (64 bytes)
            val encodedSignature = encodeSignature(rawSignature)

            // Encode attestation
            val attestation = encodeAttestation(tbsData, encodedSignature)

            Logger2.debug(TAG, "SharingAttestation generated: ${ByteUtils.toHex(attestation)}")
            return attestation

        } catch (e: Exception) {
            Logger2.error(TAG, "Failed to generate SharingAttestation", e)
            return null
        }
    }

    private fun encodeTbsData(keyId: ByteArray, intermediateCert: ByteArray, friendAccess: ByteArray, sharingEnd: ByteArray): ByteArray {
        val seq = ASN1EncodableVector()
        seq.add(DEROctetString(keyId))
        seq.add(DEROctetString(intermediateCert))
        seq.add(DEROctetString(friendAccess))
        
        // Input format: "yyyyMMddHHmmss'Z'"
        val sharingEndStr = String(sharingEnd)
        val sdf = SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // parse throws ParseException on text that doesn't match the pattern (14 digits then Z),
        // so a malformed sharingEnd ends in generateAttestation's catch and a null result.
        val date = sdf.parse(sharingEndStr) ?: Date()
        seq.add(DERGeneralizedTime(date))
        
        val der = DERSequence(seq)
        return der.encoded
    }

    private fun encodeAttestation(tbsData: ByteArray, signature: ByteArray): ByteArray {
        val seq = ASN1EncodableVector()
        // tbsData is parsed back so it nests as a SEQUENCE rather than an OCTET STRING; because it
        // is DER, it re-encodes to the same bytes that were hashed.
        seq.add(ASN1Primitive.fromByteArray(tbsData))
        // Zero unused bits, since the DER-encoded signature is a whole number of bytes.
        seq.add(DERBitString(signature, 0))
        val der = DERSequence(seq)
        return der.encoded
    }

    private fun encodeSignature(signature: ByteArray): ByteArray {
        // Throwing here instead of returning null still gives null from generateAttestation,
        // through its catch.
        if (signature.size != 64) {
            Logger2.error(TAG, "Invalid signature length: ${signature.size}, expected 64")
            throw ApiException(-1, "Invalid signature length")
        }
        val part1 = signature.copyOfRange(0, 32)
        val part2 = signature.copyOfRange(32, 64)
        
        // Signum 1 reads each 32-byte half as an unsigned big-endian number, so a half starting
        // with 0x80 becomes a positive INTEGER encoded with a leading 0x00, 33 content bytes.
        val r1 = BigInteger(1, part1)
        val r2 = BigInteger(1, part2)
        
        val seq = ASN1EncodableVector()
        seq.add(ASN1Integer(r1))
        seq.add(ASN1Integer(r2))
        val der = DERSequence(seq)
        return der.encoded
    }
}
