/*
 * Part of the secure-element stand-in (see SecureElementService.kt): APDU and BER-TLV handling
 * and the card's own EC P-256 / certificate operations, on javax.crypto and BouncyCastle.
 */
package com.android.se

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.KDFCounterBytesGenerator
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.params.KDFCounterParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.custom.sec.SecP256R1Curve
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** A status word the card answers with instead of data. */
class IsoException(val sw: Int) : Exception("SW %04X".format(sw))

class Reply(val data: ByteArray, val sw: Int = 0x9000) {
    fun bytes(): ByteArray = data + byteArrayOf((sw shr 8).toByte(), sw.toByte())
}

/** A short command APDU; a lone fifth byte is read as Le (case 2). */
class Apdu(val cla: Int, val ins: Int, val p1: Int, val p2: Int, val data: ByteArray, val le: Int?) {
    val p1p2: Int get() = (p1 shl 8) or p2

    companion object {
        fun parse(b: ByteArray): Apdu {
            if (b.size < 4) throw IsoException(0x6700)
            val h = b.map { it.toInt() and 0xFF }
            return when {
                b.size == 4 -> Apdu(h[0], h[1], h[2], h[3], ByteArray(0), null)
                b.size == 5 -> Apdu(h[0], h[1], h[2], h[3], ByteArray(0), h[4])
                // Only short APDUs are parsed: the extended-length form of ISO 7816-4, where a 00
                // byte is followed by a two-byte length, falls through to status 6700 here.
                b.size == 5 + h[4] -> Apdu(h[0], h[1], h[2], h[3], b.copyOfRange(5, b.size), null)
                b.size == 6 + h[4] -> Apdu(h[0], h[1], h[2], h[3], b.copyOfRange(5, b.size - 1), h[b.size - 1])
                else -> throw IsoException(0x6700)
            }
        }
    }
}

class Tlv(val tag: Int, val value: ByteArray) {
    fun children(): List<Tlv> = Tlv.parse(value)
    fun encode(): ByteArray = encode(tag, value)

    companion object {
        fun parse(b: ByteArray): List<Tlv> {
            val out = mutableListOf<Tlv>()
            var i = 0
            while (i < b.size) {
                if (b[i] == 0x00.toByte() || b[i] == 0xFF.toByte()) { i++; continue }
                var tag = b[i].toInt() and 0xFF
                if (tag and 0x1F == 0x1F) {
                    do { i++; tag = (tag shl 8) or (b[i].toInt() and 0xFF) } while (b[i].toInt() and 0x80 != 0)
                }
                i++
                var len = b[i].toInt() and 0xFF
                i++
                if (len > 0x80) {
                    val n = len - 0x80
                    len = 0
                    repeat(n) { len = (len shl 8) or (b[i].toInt() and 0xFF); i++ }
                }
                if (i + len > b.size) throw IsoException(0x6A80)
                out.add(Tlv(tag, b.copyOfRange(i, i + len)))
                i += len
            }
            return out
        }

        fun find(list: List<Tlv>, tag: Int): ByteArray? = list.firstOrNull { it.tag == tag }?.value

        /** Looks through constructed values too. */
        fun deepFind(list: List<Tlv>, tag: Int): ByteArray? {
            for (t in list) {
                if (t.tag == tag) return t.value
                val inner = try { if (t.constructed()) parse(t.value) else null } catch (e: Exception) { null }
                if (inner != null) deepFind(inner, tag)?.let { return it }
            }
            return null
        }

        // Tags of up to three bytes are written, and their lengths are written in the one-, 81- or
        // 82-byte forms from lengthBytes.
        fun encode(tag: Int, value: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            if (tag > 0xFFFF) out.write(tag shr 16)
            if (tag > 0xFF) out.write(tag shr 8)
            out.write(tag)
            out.write(lengthBytes(value.size))
            out.write(value)
            return out.toByteArray()
        }

        fun lengthBytes(n: Int): ByteArray = when {
            n < 0x80 -> byteArrayOf(n.toByte())
            n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
            else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
        }
    }

    private fun constructed(): Boolean {
        var first = tag
        while (first > 0xFF) first = first shr 8
        return first and 0x20 != 0
    }
}

object CardCrypto {
    val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    fun u16(n: Int): ByteArray = byteArrayOf((n shr 8).toByte(), n.toByte())

    fun hex(b: ByteArray?): String = b?.joinToString("") { "%02X".format(it) } ?: ""

    fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    fun newP256(): KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"), random)
    }.generateKeyPair()

    /** 04 || X || Y. */
    fun point(pub: PublicKey): ByteArray {
        val w = (pub as ECPublicKey).w
        return byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY)
    }

    fun publicKey(point: ByteArray): PublicKey {
        if (point.size != 65 || point[0] != 4.toByte()) throw IsoException(0x6A80)
        val params = (newP256().public as ECPublicKey).params
        val x = BigInteger(1, point.copyOfRange(1, 33))
        val y = BigInteger(1, point.copyOfRange(33, 65))
        return try {
            SecP256R1Curve().validatePoint(x, y)
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
        } catch (e: Exception) {
            throw IsoException(0x6A80)
        }
    }

    fun keyId(pub: PublicKey): ByteArray = MessageDigest.getInstance("SHA-1").digest(point(pub))

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    /** ECDSA as r || s (64 bytes); with prehashed the input is already the 32-byte hash. */
    fun signRaw(key: PrivateKey, data: ByteArray, prehashed: Boolean = false): ByteArray {
        val sig = Signature.getInstance(if (prehashed) "NONEwithECDSA" else "SHA256withECDSA")
        sig.initSign(key, random)
        sig.update(data)
        val seq = ASN1Sequence.getInstance(sig.sign())
        return fixed((seq.getObjectAt(0) as ASN1Integer).value) + fixed((seq.getObjectAt(1) as ASN1Integer).value)
    }

    fun fixed(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return if (b.size >= 32) b.copyOfRange(b.size - 32, b.size) else ByteArray(32 - b.size) + b
    }

    fun csr(subject: String, keys: KeyPair, extensions: List<Extension> = emptyList()): ByteArray {
        val builder = JcaPKCS10CertificationRequestBuilder(X500Name(subject), keys.public)
        if (extensions.isNotEmpty()) {
            builder.addAttribute(
                org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                org.bouncycastle.asn1.x509.Extensions(extensions.toTypedArray())
            )
        }
        return builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)).encoded
    }

    fun issue(
        issuer: X500Name, issuerKey: PrivateKey, subject: X500Name, subjectKey: PublicKey,
        years: Int, extensions: List<Extension>
    ): X509Certificate {
        val now = System.currentTimeMillis()
        val builder: X509v3CertificateBuilder = JcaX509v3CertificateBuilder(
            issuer, BigInteger(1, randomBytes(8)), Date(now - 60_000),
            Date(now + years * 365L * 24 * 3600 * 1000), subject, subjectKey
        )
        extensions.forEach { builder.addExtension(it) }
        val holder = builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey))
        return JcaX509CertificateConverter().getCertificate(holder)
    }

    fun cmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = CMac(AESEngine.newInstance())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        return ByteArray(16).also { mac.doFinal(it, 0) }
    }

    fun aesEcb(key: ByteArray, block: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }.doFinal(block)

    fun aesCbc(encrypt: Boolean, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        }.doFinal(data)

    /** ISO 7816-4 padding: 80 then zeros up to the next block, always added. */
    fun pad(data: ByteArray): ByteArray = (data + byteArrayOf(0x80.toByte())).let { it + ByteArray((16 - it.size % 16) % 16) }

    fun unpad(data: ByteArray): ByteArray? {
        if (data.isEmpty() || data.size % 16 != 0) return null
        val end = data.indexOfLast { it != 0.toByte() }
        return if (end >= 0 && data[end] == 0x80.toByte()) data.copyOfRange(0, end) else null
    }

    /** GP SCP03 key derivation: SP 800-108 counter mode with AES-CMAC. */
    fun scp03Kdf(key: ByteArray, constant: Int, context: ByteArray, bytes: Int): ByteArray {
        val label = ByteArray(11) + byteArrayOf(constant.toByte(), 0) + u16(bytes * 8)
        val gen = KDFCounterBytesGenerator(CMac(AESEngine.newInstance()))
        gen.init(KDFCounterParameters(key, label, context, 8))
        return ByteArray(bytes).also { gen.generateBytes(it, 0, bytes) }
    }
}
