/*
 * Stand-in for the car in owner pairing: the vehicle and its reader, met through the phone's NFC
 * field (NfcField) or the BLE link (BleCar), each a ReaderLink. It plays the vehicle's side from
 * its own state with real crypto:
 * SELECT of the Digital Key Framework, the Telnoza2+ (SPAKE2+) PAKE as verifier (it keeps w0 and
 * L = w1·G of the pairing password, computes Y, checks the phone's evidence and sends its own),
 * then SCP03 as host under the keys the PAKE gave: WRITE DATA of its endpoint creation data and
 * the vehicle certificate it issues itself under the vehicle OEM CA (named "V.<vehicle id>.EU.<maker>",
 * whose last three parts route a friend's key) and, as the key that certifies friends' phones (49),
 * the vehicle OEM CA's, the friend slot bitmap's place in the mailbox, the OP CONTROL FLOW steps,
 * GET DATA / GET RESPONSE of the phone's certificate chain, which it verifies. After the key is
 * made it runs contactless transactions with the key in the phone's secure element (AUTH0,
 * AUTH1, EXCHANGE, CONTROL FLOW): the first approach, then, once the phone has written the key
 * tracking receipt to the private mailbox, the activation.
 */
package standin.car

import com.android.se.CardCrypto
import com.android.se.CardCrypto.u16
import com.android.se.Tlv
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.SCrypt
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.math.ec.custom.sec.SecP256R1Curve
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/** What the car's reader speaks through: one command and its answer, and the end of a contact. */
interface ReaderLink {
    fun transceive(apdu: ByteArray): ByteArray
    fun off()
}

class NfcReaderCar(
    password: String,
    private val vehicleOemCa: X509Certificate,
    private val vehicleOemCaKey: PrivateKey,
    val vehicleId: ByteArray = CardCrypto.randomBytes(8),
) {
    /** The car ended the pairing. */
    class Refused(message: String) : Exception(message)

    private val curve = SecP256R1Curve()
    private val pointM = curve.decodePoint(CardCrypto.unhex(M))
    private val pointN = curve.decodePoint(CardCrypto.unhex(N))
    private val pointP = curve.decodePoint(CardCrypto.unhex(P))
    private val salt = CardCrypto.randomBytes(16)
    private val w0: BigInteger
    private val pointL: ECPoint
    private val vehicleKeys = CardCrypto.newP256()
    private val slot = CardCrypto.randomBytes(8)

    // SCP03 host state, keyed by the PAKE
    private var kEnc = ByteArray(0)
    private var kMac = ByteArray(0)
    private var kRmac = ByteArray(0)
    private val counter = ByteArray(16)
    private var chain = ByteArray(16)

    /** The BLE OOB master key the PAKE gave (system keys 80..96). */
    private var bleOobMaster = ByteArray(0)

    /** The phone's key certificate, once the chain is verified. */
    var endpointCert: X509Certificate? = null
        private set

    init {
        // The verifier the car is given for the pairing password: w0 and L = w1·G.
        val k = SCrypt.generate(password.toByteArray(Charsets.UTF_8), salt, SCRYPT_N, SCRYPT_R, SCRYPT_P, 80)
        val n1 = curve.order.subtract(BigInteger.ONE)
        w0 = BigInteger(1, k.copyOfRange(0, 40)).mod(n1).add(BigInteger.ONE)
        pointL = pointM.multiply(BigInteger(1, k.copyOfRange(40, 80)).mod(n1).add(BigInteger.ONE)).normalize()
    }

    /** Runs the owner pairing through [field] until the phone activated the key, or throws. */
    fun pair(field: ReaderLink, timeoutMs: Long = 90_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Phase two, before creation: the phone's framework over HCE (retried until it listens)
        retry(deadline) { selectFramework(field) }
        pake(field)
        writeData(field, creationData())
        plain(field, byteArrayOf(0x80.toByte(), 0x3C, 0x10, 0x01))
        // The phone creates the key; then its framework answers again
        retry(deadline) { selectFramework(field) }
        val c20 = cert(getData(field, 0x7F20))
        val c22 = cert(getData(field, 0x7F22))
        val c24 = cert(getData(field, 0x7F24))
        try {
            c20.verify(vehicleOemCa.publicKey)
            c22.verify(c20.publicKey)
            c24.verify(c22.publicKey)
        } catch (e: Exception) {
            throw Refused("key certificate chain does not verify: $e")
        }
        endpointCert = c24
        val attestation = CardCrypto.signRaw(vehicleKeys.private, vehicleId + CardCrypto.point(c24.publicKey))
        writeData(field, Tlv.encode(0x5F5A, attestation) + Tlv.encode(0x5F5F, byteArrayOf(0)))
        plain(field, byteArrayOf(0x80.toByte(), 0x3C, 0x10, 0x02))
        plain(field, byteArrayOf(0x80.toByte(), 0x3C, 0x11, 0x11))
        // Phase three: the first transaction with the new key
        retry(deadline) { transaction(field) { control(field, 0x01, 0x81.toByte()) } }
        // Phase four: the key tracking receipt in the private mailbox (bit 3 of the signaling bitmap)
        retry(deadline) {
            transaction(field) {
                val bitmap = command(field, byteArrayOf(0x80.toByte(), 0xC9.toByte(), 0, BITMAP_OFFSET.toByte()), Tlv.encode(0x80, byteArrayOf(1)))
                if (bitmap[0].toInt() and 0x08 == 0) throw Refused("no receipt yet")
                val receipt = command(field, byteArrayOf(0x80.toByte(), 0xC9.toByte(), 0, RECEIPT_OFFSET.toByte()), Tlv.encode(0x80, byteArrayOf(16)))
                if (receipt.all { it == 0.toByte() }) throw Refused("empty receipt")
                control(field, 0x01, 0x90.toByte())
            }
        }
        field.off()
    }

    private fun retry(deadline: Long, step: () -> Unit) {
        while (true) {
            try {
                return step()
            } catch (e: Refused) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(200)
            }
        }
    }

    private fun selectFramework(field: ReaderLink) {
        val reply = command(field, byteArrayOf(0, 0xA4.toByte(), 4, 0), DKF_AID)
        // D4 02: the framework is ready to pair (00 when the phone is not pairing)
        if (Tlv.find(Tlv.parse(reply), 0xD4)?.contentEquals(byteArrayOf(2)) != true) throw Refused("framework not pairing")
    }

    private fun pake(field: ReaderLink) {
        val scrypt = Tlv.encode(0xC0, salt) + Tlv.encode(0xC1, byteArrayOf(0, 0, (SCRYPT_N shr 8).toByte(), SCRYPT_N.toByte())) +
            Tlv.encode(0xC2, u16(SCRYPT_R)) + Tlv.encode(0xC3, u16(SCRYPT_P))
        val versions = Tlv.encode(0x5B, VERSION) + Tlv.encode(0x5C, VERSION)
        val request = command(field, byteArrayOf(0x80.toByte(), 0x30, 0, 0), versions + Tlv.encode(0x7F50, scrypt))
        val pointX = curve.decodePoint(Tlv.find(Tlv.parse(request), 0x50) ?: throw Refused("no X"))
        val y = BigInteger(1, CardCrypto.randomBytes(32)).mod(curve.order.subtract(BigInteger.ONE)).add(BigInteger.ONE)
        val pointY = pointM.multiply(y).add(pointP.multiply(w0)).normalize()
        val pointV = pointX.subtract(pointN.multiply(w0)).multiply(y).normalize()
        val pointW = pointL.multiply(y).normalize()
        val prefix = CardCrypto.unhex("4100000000000000")
        val k = CardCrypto.sha256(prefix + pointX.getEncoded(false) + prefix + pointY.getEncoded(false) + prefix +
            pointV.getEncoded(false) + prefix + pointW.getEncoded(false) + CardCrypto.unhex("2000000000000000") + CardCrypto.fixed(w0))
        val ck = hkdf(k.copyOfRange(0, 16), "ConfirmationKeys".toByteArray() + versions, 32)
        val system = hkdf(k.copyOfRange(16, 32), "SystemKeys".toByteArray(), 96)
        val m1 = CardCrypto.cmac(ck.copyOfRange(0, 16), pointX.getEncoded(false))
        val verify = command(field, byteArrayOf(0x80.toByte(), 0x32, 0, 0), Tlv.encode(0x52, pointY.getEncoded(false)) + Tlv.encode(0x57, m1))
        val m2 = Tlv.find(Tlv.parse(verify), 0x58) ?: throw Refused("no device evidence")
        if (!m2.contentEquals(CardCrypto.cmac(ck.copyOfRange(16, 32), pointY.getEncoded(false)))) throw Refused("device evidence wrong")
        kEnc = system.copyOfRange(0, 16)
        kMac = system.copyOfRange(16, 32)
        kRmac = system.copyOfRange(32, 48)
        bleOobMaster = system.copyOfRange(80, 96)
    }

    /** The key of the car's BLE OOB data in the first approach: HKDF of the OOB master key over the key slot. */
    fun firstApproachKey() = hkdf(bleOobMaster, slot, 16)

    private fun hkdf(ikm: ByteArray, info: ByteArray, n: Int): ByteArray =
        ByteArray(n).also { HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(ikm, null, info)) }.generateBytes(it, 0, n) }

    /** Endpoint creation data, the vehicle certificate, mailbox mapping, device configuration. */
    private fun creationData(): ByteArray {
        val now = System.currentTimeMillis() / 1000
        val config = Tlv.encode(0x4D, vehicleId) + Tlv.encode(0x4F, CardCrypto.randomBytes(8)) + Tlv.encode(0x46, byteArrayOf(1)) +
            Tlv.encode(0x47, byteArrayOf(0)) + Tlv.encode(0x5C, VERSION) + Tlv.encode(0x5B, CardCrypto.point(vehicleKeys.public)) +
            Tlv.encode(0x51, long4(now)) + Tlv.encode(0x52, long4(now + 5 * 365 * 86_400L)) +
            Tlv.encode(0x4A, u16(MAILBOX)) + Tlv.encode(0x4B, u16(MAILBOX)) + Tlv.encode(0x4E, slot) +
            Tlv.encode(0x49, CardCrypto.point(vehicleOemCa.publicKey))
        val vehicleCert = CardCrypto.issue(X500Name.getInstance(vehicleOemCa.subjectX500Principal.encoded), vehicleOemCaKey,
            X500Name("CN=V.${CardCrypto.hex(vehicleId)}.EU.$MAKER"), vehicleKeys.public, 5, emptyList())
        val mapping = Tlv.encode(0x41, u16(0)) + Tlv.encode(0x42, u16(BITMAP_OFFSET)) + Tlv.encode(0x43, u16(MAILBOX)) +
            Tlv.encode(0x80, u16(SLOT_BITMAP_OFFSET)) + Tlv.encode(0x83, u16(RECEIPT_OFFSET))
        val device = Tlv.encode(0x5F50, Tlv.encode(0x80, byteArrayOf(1))) + Tlv.encode(0x5F51, Tlv.encode(0x83, byteArrayOf(4)) + Tlv.encode(0x84, byteArrayOf(0)))
        return Tlv.encode(0x7F4A, config) + Tlv.encode(0x7F4B, vehicleCert.encoded) + Tlv.encode(0x7F4D, mapping) +
            Tlv.encode(0x7F4E, device) + Tlv.encode(0x5F5F, byteArrayOf(0))
    }

    private fun long4(v: Long) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    /** WRITE DATA in blocks of 200 bytes, P1 80 on the last. */
    private fun writeData(field: ReaderLink, data: ByteArray) {
        var at = 0
        while (at < data.size) {
            val end = minOf(at + 200, data.size)
            secure(field, byteArrayOf(0x84.toByte(), 0xD4.toByte(), if (end == data.size) 0x80.toByte() else 0, 0), data.copyOfRange(at, end))
            at = end
        }
    }

    /** GET DATA of a tag, with GET RESPONSE while the phone has more (61xx). */
    private fun getData(field: ReaderLink, tag: Int): ByteArray {
        var (data, sw) = secureSw(field, byteArrayOf(0x84.toByte(), 0xCA.toByte(), 0, 0), u16(tag))
        while (sw shr 8 == 0x61) {
            val next = secureSw(field, byteArrayOf(0x84.toByte(), 0xC0.toByte(), 0, 0), ByteArray(0))
            data += next.first
            sw = next.second
        }
        if (sw != 0x9000) throw Refused("GET DATA %X: %04X".format(tag, sw))
        return data
    }

    private fun cert(der: ByteArray): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate

    private fun secure(field: ReaderLink, header: ByteArray, data: ByteArray): ByteArray {
        val (reply, sw) = secureSw(field, header, data)
        if (sw != 0x9000) throw Refused("%s: %04X".format(CardCrypto.hex(header), sw))
        return reply
    }

    /** An SCP03 command (C-MAC, C-DEC) and its answer (R-MAC, R-ENC checked and deciphered). */
    private fun secureSw(field: ReaderLink, header: ByteArray, data: ByteArray): Pair<ByteArray, Int> {
        var i = 15
        while (i >= 0) { counter[i] = (counter[i] + 1).toByte(); if (counter[i] != 0.toByte()) break; i-- }
        val enc = if (data.isEmpty()) data else CardCrypto.aesCbc(true, kEnc, CardCrypto.aesEcb(kEnc, counter), CardCrypto.pad(data))
        val lc = byteArrayOf((enc.size + 8).toByte())
        chain = CardCrypto.cmac(kMac, chain + header + lc + enc)
        val reply = field.transceive(header + lc + enc + chain.copyOfRange(0, 8))
        val sw = sw(reply)
        if (reply.size == 2) return ByteArray(0) to sw
        if (reply.size < 10) throw Refused("short answer")
        val body = reply.copyOfRange(0, reply.size - 10)
        val rmac = CardCrypto.cmac(kRmac, chain + body + reply.copyOfRange(reply.size - 2, reply.size))
        if (!rmac.copyOfRange(0, 8).contentEquals(reply.copyOfRange(reply.size - 10, reply.size - 2))) throw Refused("R-MAC wrong")
        if (body.isEmpty()) return body to sw
        val icv = CardCrypto.aesEcb(kEnc, byteArrayOf(0x80.toByte()) + counter.copyOfRange(1, 16))
        return (CardCrypto.unpad(CardCrypto.aesCbc(false, kEnc, icv, body)) ?: throw Refused("padding wrong")) to sw
    }

    private fun plain(field: ReaderLink, apdu: ByteArray) {
        val sw = sw(field.transceive(apdu))
        if (sw != 0x9000) throw Refused("%s: %04X".format(CardCrypto.hex(apdu), sw))
    }

    /** A plain command with data; the answer's data when it ends 9000. */
    private fun command(field: ReaderLink, header: ByteArray, data: ByteArray): ByteArray {
        val reply = field.transceive(header + byteArrayOf(data.size.toByte()) + data)
        if (sw(reply) != 0x9000) throw Refused("%s: %04X".format(CardCrypto.hex(header), sw(reply)))
        return reply.copyOfRange(0, reply.size - 2)
    }

    private fun sw(reply: ByteArray) = if (reply.size < 2) 0x6F00 else
        ((reply[reply.size - 2].toInt() and 0xFF) shl 8) or (reply[reply.size - 1].toInt() and 0xFF)

    /**
     * One contactless transaction with the key in the phone's secure element: SELECT of the
     * applet, AUTH0 with a fresh ephemeral key, AUTH1 signed by the vehicle key, the phone's
     * signature checked against its key certificate, then [body].
     */
    private fun transaction(field: ReaderLink, body: () -> Unit) {
        try {
            command(field, byteArrayOf(0, 0xA4.toByte(), 4, 0), DKA_AID)
            val eph = CardCrypto.newP256()
            val txId = CardCrypto.randomBytes(16)
            val auth0 = command(field, byteArrayOf(0x80.toByte(), 0x80.toByte(), 0, 0),
                Tlv.encode(0x4D, vehicleId) + Tlv.encode(0x87, CardCrypto.point(eph.public)) + Tlv.encode(0x4C, txId))
            val deviceEph = Tlv.find(Tlv.parse(auth0), 0x86) ?: throw Refused("no endpoint key")
            fun authData(usage: String) = vehicleId + deviceEph.copyOfRange(1, 33) + CardCrypto.point(eph.public).copyOfRange(1, 33) + txId + CardCrypto.unhex(usage)
            val auth1 = command(field, byteArrayOf(0x80.toByte(), 0x81.toByte(), 0, 0),
                Tlv.encode(0x9E, CardCrypto.signRaw(vehicleKeys.private, authData("415D9569"))))
            val signature = Tlv.find(Tlv.parse(auth1), 0x9E) ?: throw Refused("no endpoint signature")
            if (!verify(endpointCert!!.publicKey, authData("4E887B4C"), signature)) throw Refused("endpoint signature wrong")
            body()
        } finally {
            field.off()
        }
    }

    private fun control(field: ReaderLink, p1: Byte, p2: Byte) = plain(field, byteArrayOf(0x80.toByte(), 0x3C, p1, p2))

    private fun verify(key: PublicKey, data: ByteArray, rs: ByteArray): Boolean {
        val der = org.bouncycastle.asn1.DERSequence(arrayOf(
            org.bouncycastle.asn1.ASN1Integer(BigInteger(1, rs.copyOfRange(0, 32))),
            org.bouncycastle.asn1.ASN1Integer(BigInteger(1, rs.copyOfRange(32, 64))))).encoded
        return Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(data); verify(der) }
    }

    companion object {
        /** The SPAKE2+ points of P-256 the phone uses: M (the generator), N and P. */
        private const val M = "046B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C2964FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5"
        private const val N = "04886E2F97ACE46E55BA9DD7242579F2993B64E16EF3DCAB95AFD497333D8FA12F5FF355163E43CE224E0B0E65FF02AC8E5C7BE09419C785E0CA547D55A12E2D20"
        private const val P = "04D8BBD6C639C62937B04D997F38C3770719C629D7014D49A24B4F98BAA1292B4907D60AA6BFADE45008A636337F5168C64D9BD36034808CD564490B1E656EDBE7"
        private const val SCRYPT_N = 4096
        private const val SCRYPT_R = 8
        private const val SCRYPT_P = 1
        private val VERSION = byteArrayOf(1, 0)
        private const val MAILBOX = 512
        /** The car's maker, last in the routing name of its certificate, as the wallet names it when it asks for the key. */
        private const val MAKER = "BMW1"
        private const val BITMAP_OFFSET = 0
        private const val SLOT_BITMAP_OFFSET = 1
        private const val RECEIPT_OFFSET = 16
        val DKF_AID: ByteArray = CardCrypto.unhex("A000000809434343444B467631")
        val DKA_AID: ByteArray = CardCrypto.unhex("A000000809434343444B417631")
    }
}
