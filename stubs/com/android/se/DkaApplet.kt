/*
 * Part of the secure-element stand-in (see SecureElementService.kt): the CCC digital-key applet
 * (DKA). Instance CAs (key pair, CSR, the certificate loaded back after the device OEM CA signed
 * it), endpoints (key pair, certificate issued by their instance CA, mailboxes), the exchange
 * buffer and the user-authentication flag are its own state, kept between channels.
 */
package com.android.se

import com.android.se.CardCrypto.hex
import com.android.se.CardCrypto.u16
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1UTF8String
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import java.io.ByteArrayInputStream
import java.security.KeyPair
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class DkaApplet(private val se: EmbeddedSecureElement, private val version: ByteArray = byteArrayOf(0x03, 0x0B, 0x01)) : Applet() {

    class Instance(val name: String, val keys: KeyPair) {
        var cert: X509Certificate? = null
    }

    class Endpoint(val keyId: ByteArray, val keys: KeyPair, val instance: String) {
        var cert: ByteArray = ByteArray(0)
        var slot: ByteArray = ByteArray(0)
        var vehicleCert: ByteArray? = null
        val privateMailbox = ByteArray(MAILBOX_SIZE)
        val confidentialMailbox = ByteArray(MAILBOX_SIZE)
        var ephemeralPk: ByteArray? = null
        var encryptionKeys: KeyPair? = null
        var extra: ByteArray = ByteArray(0)
        var terminated = false
        var signCounter = 0L
        var vehicleId = ByteArray(0)
        var vehiclePk: ByteArray? = null
    }

    private val instances = LinkedHashMap<String, Instance>()
    private val endpoints = LinkedHashMap<String, Endpoint>()
    private var pending: Instance? = null
    private var buffer = ByteArray(0)
    private var deviceOemPk: ByteArray? = null
    private var uaActive = false

    override fun process(apdu: Apdu): Reply = when (apdu.ins) {
        0xCA -> if (apdu.p2 == 0x40) Reply(Tlv.encode(0x40, version)) else throw IsoException(0x6A88)
        0x30 -> sign(apdu)
        0x32 -> forward(apdu)
        0x38 -> createCa(apdu)
        0x3A -> deleteCa(apdu)
        0x70 -> createEndpoint()
        0x72 -> terminate(apdu)
        0x74 -> { endpoints.remove(hex(keyId(apdu.data))) ?: throw IsoException(0x6A88); Reply(ByteArray(0)) }
        0x76 -> view(apdu)
        0x78 -> getPrivateData(apdu)
        0x7A -> setOffset(apdu)
        0x7C -> setConfidential(apdu)
        0x7E -> generateKey(apdu)
        0x8A -> createEncryptionKey(apdu)
        0xA0 -> { uaActive = (Tlv.find(Tlv.parse(apdu.data), 0x80) ?: throw IsoException(0x6A80))[0].toInt() == 1; Reply(ByteArray(0)) }
        0xB0 -> readBuffer(apdu)
        0xD0 -> writeBuffer(apdu)
        0xE2 -> storeOemPk(apdu)
        0xF0 -> se.setStatus(apdu)
        0x80 -> auth0(apdu)
        0x81 -> auth1(apdu)
        0xC9 -> exchange(apdu)
        0x3C -> controlFlow(apdu)
        else -> throw IsoException(0x6D00)
    }

    private fun length(b: ByteArray): Reply {
        buffer = b
        return Reply(u16(b.size))
    }

    private fun keyId(data: ByteArray): ByteArray = Tlv.find(Tlv.parse(data), 0x50) ?: throw IsoException(0x6A80)

    private fun endpoint(data: ByteArray): Endpoint = endpoints[hex(keyId(data))] ?: throw IsoException(0x6A88)

    private fun caName(data: ByteArray): String {
        val der = Tlv.find(Tlv.parse(data), 0x42) ?: throw IsoException(0x6A80)
        return (ASN1UTF8String.getInstance(der)).string
    }

    /** 01 (0E on THN31S) creates and returns the CSR, 02 loads the signed certificate, 80 reads it. */
    private fun createCa(a: Apdu): Reply {
        when (a.p1) {
            0x01, 0x0E -> {
                val name = caName(a.data)
                val old = instances[name]
                if (old?.cert != null) throw IsoException(0x6A89)
                if (old == null && instances.size >= MAX_INSTANCES) throw IsoException(0x6A84)
                val inst = Instance(name, CardCrypto.newP256())
                instances[name] = inst
                pending = inst
                val csr = CardCrypto.csr("CN=$name", inst.keys)
                return length(if (a.p1 == 0x0E) csr else byteArrayOf(0x7F, 0x4E, 0x82.toByte()) + u16(csr.size) + csr)
            }
            0x02 -> {
                val inst = pending ?: throw IsoException(0x6985)
                val oemPk = deviceOemPk ?: throw IsoException(0x6985)
                val der = Tlv.find(Tlv.parse(buffer), 0x7F22) ?: throw IsoException(0x6A80)
                val cert = parseCert(der)
                if (!CardCrypto.point(cert.publicKey).contentEquals(CardCrypto.point(inst.keys.public))) throw IsoException(0x6A80)
                try {
                    cert.verify(CardCrypto.publicKey(oemPk))
                } catch (e: Exception) {
                    throw IsoException(0x6982)
                }
                inst.cert = cert
                pending = null
                return Reply(ByteArray(0))
            }
            0x80 -> {
                val cert = instances[caName(a.data)]?.cert ?: throw IsoException(0x6A88)
                return length(byteArrayOf(0x7F, 0x22, 0x82.toByte()) + u16(cert.encoded.size) + cert.encoded)
            }
            else -> throw IsoException(0x6A86)
        }
    }

    private fun deleteCa(a: Apdu): Reply {
        val name = caName(a.data)
        instances.remove(name) ?: throw IsoException(0x6A88)
        endpoints.values.removeIf { it.instance == name }
        if (pending?.name == name) pending = null
        return Reply(ByteArray(0))
    }

    /**
     * The buffer holds the endpoint configuration, 7F28 vehicle OEM CA, [7F4C intermediate],
     * [7F4B vehicle public key certificate]. The new key is certified by the newest instance CA
     * whose certificate is loaded; 4D in the configuration is the vehicle identifier, 4E the key
     * slot (chosen by the card when absent).
     */
    private fun createEndpoint(): Reply {
        val items = Tlv.parse(buffer)
        val vehicleCa = Tlv.find(items, 0x7F28) ?: throw IsoException(0x6A80)
        parseCert(vehicleCa)
        val config = items.firstOrNull { it.tag != 0x7F28 && it.tag != 0x7F4C && it.tag != 0x7F4B }
        val inside = config?.let { listOf(it) } ?: emptyList()
        val inst = instances.values.lastOrNull { it.cert != null } ?: throw IsoException(0x6985)
        val keys = CardCrypto.newP256()
        val ep = Endpoint(CardCrypto.keyId(keys.public), keys, inst.name)
        ep.slot = Tlv.deepFind(inside, 0x4E) ?: CardCrypto.randomBytes(8)
        ep.vehicleCert = Tlv.find(items, 0x7F4B)
        val vehicleId = Tlv.deepFind(inside, 0x4D) ?: ByteArray(8)
        ep.vehicleId = vehicleId
        ep.vehiclePk = Tlv.deepFind(inside, 0x5B)
        val info = ASN1EncodableVector()
        listOf(
            ep.keyId, vehicleId, inst.name.toByteArray(), CardCrypto.sha256(vehicleCa),
            u16(MAILBOX_SIZE), u16(MAILBOX_SIZE), ep.slot
        ).forEach { info.add(DEROctetString(it)) }
        val ext = Extension(ASN1ObjectIdentifier(ENDPOINT_INFO_OID), false, DERSequence(info).encoded)
        val cert = CardCrypto.issue(
            X500Name.getInstance(inst.cert!!.subjectX500Principal.encoded), inst.keys.private,
            X500Name("CN=DIGK.OWNR"), keys.public, 5, listOf(ext)
        )
        ep.cert = cert.encoded
        endpoints[hex(ep.keyId)] = ep
        return length(ep.cert)
    }

    private fun terminate(a: Apdu): Reply {
        val ep = endpoint(a.data)
        ep.terminated = true
        val body = Tlv.encode(0x50, ep.keyId) + Tlv.encode(0x9E, CardCrypto.signRaw(ep.keys.private, ep.keyId + a.data))
        return length(Tlv.encode(0x7F29, body))
    }

    private fun view(a: Apdu): Reply = when (a.p1p2) {
        0x0000 -> length(endpoints.values.fold(ByteArray(0)) { acc, ep ->
            acc + byteArrayOf(if (ep.terminated) 0 else 1) + ep.keyId
        })
        0x8000 -> length(instances.keys.fold(ByteArray(0)) { acc, name ->
            val b = name.toByteArray()
            acc + byteArrayOf(b.size.toByte()) + b
        })
        0x0200 -> {
            val id = if (a.data.size == 20) a.data else keyId(a.data)
            length((endpoints[hex(id)] ?: throw IsoException(0x6A88)).cert)
        }
        else -> throw IsoException(0x6A86)
    }

    private fun getPrivateData(a: Apdu): Reply {
        val ep = endpoint(a.data)
        val len = (Tlv.find(Tlv.parse(a.data), 0x80) ?: throw IsoException(0x6A80))[0].toInt() and 0xFF
        if (a.p1p2 + len > ep.privateMailbox.size) throw IsoException(0x6B00)
        return Reply(ep.privateMailbox.copyOfRange(a.p1p2, a.p1p2 + len))
    }

    private fun setOffset(a: Apdu): Reply {
        val ep = endpoint(a.data)
        val bytes = Tlv.find(Tlv.parse(a.data), 0x4B) ?: throw IsoException(0x6A80)
        if (a.p1p2 + bytes.size > ep.privateMailbox.size) throw IsoException(0x6B00)
        bytes.copyInto(ep.privateMailbox, a.p1p2)
        return Reply(ByteArray(0))
    }

    /** The buffer holds 97 ephemeral public key and 4A the mailbox content for the offset. */
    private fun setConfidential(a: Apdu): Reply {
        val ep = endpoint(a.data)
        val items = Tlv.parse(buffer)
        val content = Tlv.find(items, 0x4A) ?: throw IsoException(0x6A80)
        if (a.p1p2 + content.size > ep.confidentialMailbox.size) throw IsoException(0x6B00)
        ep.ephemeralPk = Tlv.find(items, 0x97)
        content.copyInto(ep.confidentialMailbox, a.p1p2)
        return Reply(ByteArray(0))
    }

    /** Data: 50 14 keyId, then the endpoint's set-up TLVs (4E slot, mailbox subsets). */
    private fun generateKey(a: Apdu): Reply {
        val ep = endpoint(a.data)
        val rest = Tlv.parse(a.data).filter { it.tag != 0x50 }
        Tlv.find(rest, 0x4E)?.let { ep.slot = it }
        ep.extra = rest.fold(ByteArray(0)) { acc, t -> acc + t.encode() }
        return Reply(ByteArray(0))
    }

    /** A fresh encryption key, attested by the endpoint key: 7F26 { 5F49 point, 9E signature }. */
    private fun createEncryptionKey(a: Apdu): Reply {
        val ep = endpoint(a.data)
        val keys = CardCrypto.newP256()
        ep.encryptionKeys = keys
        val point = CardCrypto.point(keys.public)
        return length(Tlv.encode(0x7F26, Tlv.encode(0x5F49, point) + Tlv.encode(0x9E, CardCrypto.signRaw(ep.keys.private, point))))
    }

    /**
     * 41 key index (P1), 92 the endpoint's signing counter, 5D SHA-256 of the arbitrary data,
     * 9E signature (r || s) over those three values.
     */
    private fun sign(a: Apdu): Reply {
        val ep = endpoint(a.data)
        if (ep.terminated) throw IsoException(0x6985)
        val arbitrary = Tlv.find(Tlv.parse(a.data), 0x58) ?: throw IsoException(0x6A80)
        ep.signCounter++
        val counter = ByteArray(7) { (ep.signCounter shr (8 * (6 - it))).toByte() }
        val digest = CardCrypto.sha256(arbitrary)
        val signature = CardCrypto.signRaw(ep.keys.private, byteArrayOf(a.p1.toByte()) + counter + digest)
        return Reply(Tlv.encode(0x41, byteArrayOf(a.p1.toByte())) + Tlv.encode(0x92, counter) +
            Tlv.encode(0x5D, digest) + Tlv.encode(0x9E, signature))
    }

    /**
     * Authorizes a friend's key (needs user authentication, MANAGE UA 1). The buffer holds 7F20
     * external CA, 7F22 friend instance CA, 7F24 friend endpoint certificate, [7F26 the friend's
     * encryption key 5F49]. The result is 9E the owner's signature over the friend's certificate
     * and the entitlement 58; when the command asks for an immobilizer token (4A offset, length
     * in this key's confidential mailbox), also 4A the token enciphered to the friend's encryption
     * key and 97 the ephemeral public key agreed with it.
     */
    private fun forward(a: Apdu): Reply {
        if (!uaActive) throw IsoException(0x6982)
        val ep = endpoint(a.data)
        val items = Tlv.parse(buffer)
        val friend = parseCert(Tlv.find(items, 0x7F24) ?: throw IsoException(0x6A80))
        val entitlement = Tlv.find(Tlv.parse(a.data), 0x58) ?: throw IsoException(0x6A80)
        var reply = Tlv.encode(0x9E, CardCrypto.signRaw(ep.keys.private, friend.encoded + entitlement))
        Tlv.find(Tlv.parse(a.data), 0x4A)?.let { at ->
            val encryptionKey = Tlv.find(Tlv.parse(Tlv.find(items, 0x7F26) ?: throw IsoException(0x6A80)), 0x5F49) ?: throw IsoException(0x6A80)
            val offset = ((at[0].toInt() and 0xFF) shl 8) or (at[1].toInt() and 0xFF)
            val token = ep.confidentialMailbox.copyOfRange(offset, offset + (((at[2].toInt() and 0xFF) shl 8) or (at[3].toInt() and 0xFF)))
            val eph = CardCrypto.newP256()
            val agreed = javax.crypto.KeyAgreement.getInstance("ECDH").apply { init(eph.private); doPhase(CardCrypto.publicKey(encryptionKey), true) }.generateSecret()
            reply += Tlv.encode(0x4A, CardCrypto.aesCbc(true, CardCrypto.sha256(agreed).copyOf(16), ByteArray(16), CardCrypto.pad(token))) +
                Tlv.encode(0x97, CardCrypto.point(eph.public))
        }
        return length(reply)
    }

    private fun readBuffer(a: Apdu): Reply {
        val n = (Tlv.find(Tlv.parse(a.data), 0x80) ?: throw IsoException(0x6A80))[0].toInt() and 0xFF
        if (a.p1p2 + n > buffer.size) throw IsoException(0x6B00)
        return Reply(buffer.copyOfRange(a.p1p2, a.p1p2 + n))
    }

    /** Offset 0 starts a new content; later chunks land at their offset. */
    private fun writeBuffer(a: Apdu): Reply {
        val end = a.p1p2 + a.data.size
        buffer = if (a.p1p2 == 0) a.data.copyOf() else buffer.copyOf(maxOf(end, buffer.size))
        a.data.copyInto(buffer, a.p1p2)
        return Reply(ByteArray(0))
    }

    /** P1 88: a two-byte tag (30 00, 3F 00 on THN31S), one length byte, the 65-byte point. */
    private fun storeOemPk(a: Apdu): Reply {
        if (a.p1 != 0x88) throw IsoException(0x6A86)
        if (a.data.size < 3 || (a.data[2].toInt() and 0xFF) != a.data.size - 3) throw IsoException(0x6A80)
        val pk = a.data.copyOfRange(3, a.data.size)
        CardCrypto.publicKey(pk)
        deviceOemPk = pk
        return Reply(ByteArray(0))
    }

    /** A vehicle reader's contactless transaction with one endpoint. */
    private class Transaction(val ep: Endpoint, val vehicleEph: ByteArray, val txId: ByteArray) {
        val eph: KeyPair = CardCrypto.newP256()
        var authenticated = false

        /** What each side signs: vehicle id, both ephemeral x coordinates, transaction id, usage. */
        fun authData(usage: String) = ep.vehicleId + CardCrypto.point(eph.public).copyOfRange(1, 33) +
            vehicleEph.copyOfRange(1, 33) + txId + CardCrypto.unhex(usage)
    }

    private var transaction: Transaction? = null

    /** AUTH0 (contactless only): 4D vehicle id, 87 vehicle ephemeral key, 4C transaction id; answers 86, the endpoint's ephemeral key. */
    private fun auth0(a: Apdu): Reply {
        if (!contactlessActive) throw IsoException(0x6985)
        val items = Tlv.parse(a.data)
        val vehicleId = Tlv.find(items, 0x4D) ?: throw IsoException(0x6A80)
        val ep = endpoints.values.lastOrNull { it.vehicleId.contentEquals(vehicleId) && !it.terminated } ?: throw IsoException(0x6A88)
        val vehicleEph = Tlv.find(items, 0x87)?.takeIf { it.size == 65 } ?: throw IsoException(0x6A80)
        val t = Transaction(ep, vehicleEph, Tlv.find(items, 0x4C) ?: throw IsoException(0x6A80))
        transaction = t
        return Reply(Tlv.encode(0x86, CardCrypto.point(t.eph.public)))
    }

    /** AUTH1: 9E the vehicle's signature, checked with the endpoint's vehicle key; answers 9E, the endpoint's signature. */
    private fun auth1(a: Apdu): Reply {
        val t = transaction ?: throw IsoException(0x6985)
        val sig = Tlv.find(Tlv.parse(a.data), 0x9E)?.takeIf { it.size == 64 } ?: throw IsoException(0x6A80)
        val verifier = java.security.Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(CardCrypto.publicKey(t.ep.vehiclePk ?: throw IsoException(0x6985)))
        verifier.update(t.authData(VEHICLE_USAGE))
        val der = DERSequence(arrayOf(org.bouncycastle.asn1.ASN1Integer(java.math.BigInteger(1, sig.copyOfRange(0, 32))),
            org.bouncycastle.asn1.ASN1Integer(java.math.BigInteger(1, sig.copyOfRange(32, 64))))).encoded
        if (!verifier.verify(der)) {
            transaction = null
            throw IsoException(0x6982)
        }
        t.authenticated = true
        return Reply(Tlv.encode(0x9E, CardCrypto.signRaw(t.ep.keys.private, t.authData(DEVICE_USAGE))))
    }

    private fun authenticated(): Transaction = transaction?.takeIf { it.authenticated } ?: throw IsoException(0x6982)

    /** EXCHANGE after AUTH1: reads 80 n bytes of the private mailbox at offset P1P2. */
    private fun exchange(a: Apdu): Reply {
        val ep = authenticated().ep
        val n = (Tlv.find(Tlv.parse(a.data), 0x80) ?: throw IsoException(0x6A80))[0].toInt() and 0xFF
        if (a.p1p2 + n > ep.privateMailbox.size) throw IsoException(0x6B00)
        return Reply(ep.privateMailbox.copyOfRange(a.p1p2, a.p1p2 + n))
    }

    /**
     * CONTROL FLOW after AUTH1 ends the transaction; the phone hears it as an HCI transaction
     * event: 7F60 { 81 code 0E, A0 { 50 key id, 4D vehicle id }, 8E P1 P2 }.
     */
    private fun controlFlow(a: Apdu): Reply {
        val ep = authenticated().ep
        transaction = null
        val event = Tlv.encode(0x81, byteArrayOf(0x0E)) + Tlv.encode(0xA0, Tlv.encode(0x50, ep.keyId) + Tlv.encode(0x4D, ep.vehicleId)) +
            Tlv.encode(0x8E, byteArrayOf(a.p1.toByte(), a.p2.toByte()))
        se.transactionEvent(this, Tlv.encode(0x7F60, event))
        return Reply(ByteArray(0))
    }

    private fun parseCert(der: ByteArray): X509Certificate = try {
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    } catch (e: Exception) {
        throw IsoException(0x6A80)
    }

    companion object {
        const val MAX_INSTANCES = 5
        const val MAILBOX_SIZE = 512
        const val ENDPOINT_INFO_OID = "1.3.6.1.4.1.41577.5.4"
        const val VEHICLE_USAGE = "415D9569"
        const val DEVICE_USAGE = "4E887B4C"
    }
}
