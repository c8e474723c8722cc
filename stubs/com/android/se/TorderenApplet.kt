/*
 * Part of the secure-element stand-in (see SecureElementService.kt): the second car maker's
 * digital-key applet. Its keys (P-256 pair, CSR, the stored key data, status, signing state) are
 * its own state, kept between channels; its tags are the app's TlvTags table. Its SCP03 response
 * MACs leave the status word out.
 */
package com.android.se

import com.android.se.CardCrypto.hex
import com.oplus.cardigitalkey.utils.TlvTags
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import java.security.KeyPair

class TorderenApplet(private val version: ByteArray = byteArrayOf(0x01, 0x02, 0x00)) : Applet() {
    override val rmacCoversSw: Boolean = false

    class Key(val id: ByteArray, val type: Int, val certName: ByteArray, val keys: KeyPair) {
        var status = STATUS_INACTIVE
        val fields = LinkedHashMap<Int, ByteArray>()
    }

    private val keys = LinkedHashMap<String, Key>()
    private var outgoing = ByteArray(0)
    private var incoming = ByteArray(0)
    private var nextBlock = 0

    private fun tag(b: ByteArray): Int = b.fold(0) { acc, x -> (acc shl 8) or (x.toInt() and 0xFF) }

    private val keyIdTag = tag(TlvTags.digitalKeyIdTag)
    private val statusTag = tag(TlvTags.keyStatusTag)
    private val typeTag = tag(TlvTags.keyTypeTag)
    private val oemDataTag = tag(TlvTags.oemDataTag)

    override fun process(apdu: Apdu): Reply = when (apdu.ins) {
        0xCA -> if (apdu.p1p2 == 0xDF01) Reply(Tlv.encode(0xDF01, version)) else throw IsoException(0x6A88)
        0xE0 -> createDk(apdu)
        0xE3 -> storeDk(apdu)
        0x7E -> setOemData(apdu)
        0xE4 -> { keys.remove(hex(apdu.data)) ?: throw IsoException(0x6A88); Reply(ByteArray(0)) }
        0x8F, 0x8E -> setEnabled(apdu)
        0x80 -> list(apdu)
        0x86 -> rke(apdu)
        0x85 -> sharingRequest(apdu)
        0x87 -> sign(apdu)
        0xA1 -> decryptEcies(apdu)
        else -> throw IsoException(0x6D00)
    }

    private fun key(items: List<Tlv>): Key {
        val id = Tlv.find(items, keyIdTag) ?: throw IsoException(0x6A80)
        return keys[hex(id)] ?: throw IsoException(0x6A88)
    }

    /** Sends what is left of the outgoing data: 6310 while more follows, 9000 with the last part. */
    private fun nextPart(): Reply {
        val n = minOf(outgoing.size, PART)
        val part = outgoing.copyOfRange(0, n)
        outgoing = outgoing.copyOfRange(n, outgoing.size)
        return Reply(part, if (outgoing.isEmpty()) 0x9000 else 0x6310)
    }

    /** P1 00 creates the key and starts its CSR (subject CN=certName, key id and session id as critical extensions); 01 continues. */
    private fun createDk(a: Apdu): Reply {
        if (a.p1 == 0x01) {
            if (outgoing.isEmpty()) throw IsoException(0x6985)
            return nextPart()
        }
        val items = Tlv.parse(a.data)
        val id = Tlv.find(items, keyIdTag) ?: throw IsoException(0x6A80)
        val sessionId = Tlv.find(items, tag(TlvTags.sessionIdTag())) ?: throw IsoException(0x6A80)
        val certName = Tlv.find(items, tag(TlvTags.certNameTag())) ?: throw IsoException(0x6A80)
        val type = (Tlv.find(items, typeTag) ?: throw IsoException(0x6A80))[0].toInt() and 0xFF
        val old = keys[hex(id)]
        if (old != null && old.fields.isNotEmpty()) throw IsoException(0x6A89)
        val key = Key(id, type, certName, CardCrypto.newP256())
        Tlv.find(items, tag(TlvTags.shareModeTag()))?.let { key.fields[tag(TlvTags.shareModeTag())] = it }
        Tlv.find(items, tag(TlvTags.shareAttestationTag()))?.let { key.fields[tag(TlvTags.shareAttestationTag())] = it }
        keys[hex(id)] = key
        val extensions = listOf(
            Extension(ASN1ObjectIdentifier("1.3.6.1.4.1.41577.2.2"), true, DEROctetString(id).encoded),
            Extension(ASN1ObjectIdentifier("1.3.6.1.4.1.41577.2.3"), true, DEROctetString(sessionId).encoded)
        )
        outgoing = CardCrypto.csr("CN=" + String(certName), key.keys, extensions)
        return nextPart()
    }

    /** Blocks of the key data, P2 numbering them from 0, P1 80 on the last one. */
    private fun collect(a: Apdu): ByteArray? {
        if (a.p2 == 0) { incoming = ByteArray(0); nextBlock = 0 }
        if (a.p2 != nextBlock) throw IsoException(0x6A86)
        incoming += a.data
        nextBlock++
        return if (a.p1 == 0x80) incoming.also { incoming = ByteArray(0); nextBlock = 0 } else null
    }

    private fun storeDk(a: Apdu): Reply {
        val all = collect(a) ?: return Reply(ByteArray(0))
        val items = Tlv.parse(all)
        val key = key(items)
        items.filter { it.tag != keyIdTag }.forEach { key.fields[it.tag] = it.value }
        return Reply(ByteArray(0))
    }

    private fun setOemData(a: Apdu): Reply {
        val items = Tlv.parse(a.data)
        key(items).fields[oemDataTag] = Tlv.find(items, oemDataTag) ?: throw IsoException(0x6A80)
        return Reply(ByteArray(0))
    }

    private fun setEnabled(a: Apdu): Reply {
        val key = key(Tlv.parse(a.data))
        if (key.fields.isEmpty()) throw IsoException(0x6985)
        key.status = if (a.ins == 0x8F) STATUS_ACTIVATED else STATUS_SUSPENDED
        return Reply(ByteArray(0))
    }

    private fun entry(key: Key): ByteArray {
        var body = Tlv.encode(keyIdTag, key.id) + Tlv.encode(statusTag, byteArrayOf(key.status.toByte())) +
            Tlv.encode(typeTag, byteArrayOf(key.type.toByte()))
        for (t in listOf(TlvTags.vehicleIdTag, TlvTags.keyAccessTag, TlvTags.notBeforeTag, TlvTags.notAfterTag, TlvTags.keyNameTag, TlvTags.oemDataTag)) {
            key.fields[tag(t)]?.let { body += Tlv.encode(tag(t), it) }
        }
        return Tlv.encode(TlvTags.tag6F.toInt() and 0xFF, body)
    }

    /** P1 00 lists every stored key, 01 the one named by the key id. */
    private fun list(a: Apdu): Reply = when (a.p1) {
        0x00 -> Reply(keys.values.filter { it.fields.isNotEmpty() }.fold(ByteArray(0)) { acc, k -> acc + entry(k) })
        0x01 -> Reply(entry(key(Tlv.parse(a.data))))
        else -> throw IsoException(0x6A86)
    }

    /** Signs vehicle random, RKE command and a fresh applet random with an activated key. */
    private fun rke(a: Apdu): Reply {
        val items = Tlv.parse(a.data)
        val key = key(items)
        if (key.status != STATUS_ACTIVATED) throw IsoException(0x6985)
        val command = Tlv.find(items, tag(TlvTags.rkeCommandTag)) ?: throw IsoException(0x6A80)
        val vehicleRandom = Tlv.find(items, tag(TlvTags.vehicleRandomTag)) ?: throw IsoException(0x6A80)
        val appletRandom = CardCrypto.randomBytes(16)
        val signature = CardCrypto.signRaw(key.keys.private, vehicleRandom + command + appletRandom)
        return Reply(Tlv.encode(tag(TlvTags.rkeSignatureTag), signature) + Tlv.encode(tag(TlvTags.appletRandomTag), appletRandom))
    }

    /** Certifies the friend's intermediate CSR with the owner key: the reply is the certificate under the intermediate-certificate tag. */
    private fun sharingRequest(a: Apdu): Reply {
        val all = collect(a) ?: return Reply(ByteArray(0))
        val items = Tlv.parse(all)
        val key = key(items)
        val csrBytes = Tlv.find(items, tag(TlvTags.intermediateCertCsrTag())) ?: throw IsoException(0x6A80)
        val csr = try { JcaPKCS10CertificationRequest(PKCS10CertificationRequest(csrBytes)) } catch (e: Exception) { throw IsoException(0x6A80) }
        if (!csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(csr.publicKey))) throw IsoException(0x6A80)
        val cert = CardCrypto.issue(X500Name("CN=" + String(key.certName)), key.keys.private, csr.subject, csr.publicKey, 1, emptyList())
        return Reply(Tlv.encode(tag(TlvTags.intermediateCertTag), cert.encoded))
    }

    private fun sign(a: Apdu): Reply {
        val items = Tlv.parse(a.data)
        val key = key(items)
        val hash = Tlv.find(items, tag(TlvTags.hashTag())) ?: throw IsoException(0x6A80)
        if (hash.size != 32) throw IsoException(0x6A80)
        return Reply(Tlv.encode(tag(TlvTags.signatureTag()), CardCrypto.signRaw(key.keys.private, hash, prehashed = true)))
    }

    /**
     * ECIES to the key: cypher = sender's ephemeral P-256 point (65) || AES-128-GCM text and tag;
     * key and IV (16 + 12) are HKDF-SHA256 of the ECDH secret with the sent salt (32) and info.
     */
    private fun decryptEcies(a: Apdu): Reply {
        val items = Tlv.parse(a.data)
        val key = key(items)
        val salt = Tlv.find(items, tag(TlvTags.saltTag())) ?: throw IsoException(0x6A80)
        val info = Tlv.find(items, tag(TlvTags.infoTag())) ?: throw IsoException(0x6A80)
        val cypher = Tlv.find(items, tag(TlvTags.cypherTag())) ?: throw IsoException(0x6A80)
        if (salt.size != 32 || cypher.size < 65 + 16) throw IsoException(0x6A80)
        val agreement = javax.crypto.KeyAgreement.getInstance("ECDH")
        agreement.init(key.keys.private)
        agreement.doPhase(CardCrypto.publicKey(cypher.copyOfRange(0, 65)), true)
        val okm = ByteArray(28)
        org.bouncycastle.crypto.generators.HKDFBytesGenerator(org.bouncycastle.crypto.digests.SHA256Digest()).apply {
            init(org.bouncycastle.crypto.params.HKDFParameters(agreement.generateSecret(), salt, info))
            generateBytes(okm, 0, okm.size)
        }
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(okm, 0, 16, "AES"), javax.crypto.spec.GCMParameterSpec(128, okm, 16, 12))
        return try { Reply(cipher.doFinal(cypher, 65, cypher.size - 65)) } catch (e: java.security.GeneralSecurityException) { throw IsoException(0x6982) }
    }

    companion object {
        const val PART = 200
        const val STATUS_INACTIVE = 2
        const val STATUS_ACTIVATED = 3
        const val STATUS_SUSPENDED = 4
    }
}
