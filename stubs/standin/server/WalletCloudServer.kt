// Stand-in for the wallet cloud of the second car maker's keys (Network.kt postResult's host,
// getWalletUrl()): replies ResponseResult {success,data,error{code,msg}}. Keys registered by
// track-key are kept in memory; the queries, key management, events and vehicle status calls
// answer from that registry. For the cars it is given (by the session the car maker opened) it
// holds each OEM's CA and auth keys: it signs owner CSRs (op-sign), makes the intermediate CSR of a
// share and takes its certificate from the owner's key (or, for a key that is not the owner's,
// certifies it itself and takes that key's attestation), signs the friend's CSR with it, and
// encrypts the car's BLE data to each key (ECIES, as the applet decrypts). Remote control keeps
// the functions each key set and answers status queries with them and the counter sent.
package standin.server

import com.android.se.CardCrypto
import com.android.se.Tlv
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import java.security.KeyPair
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Base64

class WalletCloudServer(
    /** The certificates query-cer serves: (certificateType, vehicleOemId) to hex DER. */
    private val oemCerts: Map<Pair<Int, String>, String> = emptyMap(),
) : JsonServer() {
    class Key(val request: Map<String, Any?>, var status: String = "ACTIVE", var carControl: Any? = null) {
        var vehicleStatus: String? = null
        var counter = 0
        /** The remote-control functions last set, by funcName. */
        val functions = LinkedHashMap<String, Any?>()
    }

    val keys = mutableMapOf<String, Key>()

    /** A car: its OEM, id (its certificate's CN) and the BLE data it hands to its keys. */
    class Vehicle(val oemId: String, val vehicleId: String) {
        val keys: KeyPair = CardCrypto.newP256()
        val bleAddress: ByteArray = CardCrypto.randomBytes(6)
        val broadcastKey: ByteArray = CardCrypto.randomBytes(16)
    }

    /** A car maker: its vehicle OEM CA (certificate type 21) and auth key (type 22) certified by it. */
    class Oem(id: String) {
        val ca: KeyPair = CardCrypto.newP256()
        val caCert: X509Certificate = CardCrypto.issue(X500Name("CN=VehicleOemCa $id"), ca.private, X500Name("CN=VehicleOemCa $id"), ca.public, 5, emptyList())
        val auth: KeyPair = CardCrypto.newP256()
        val authCert: X509Certificate = CardCrypto.issue(X500Name(caCert.subjectX500Principal.name), ca.private, X500Name("CN=VehicleOemAuth $id"), auth.public, 5, emptyList())
    }

    /** A share: the intermediate key the cloud made, then its certificate from the owner's key. */
    class Share(val vehicle: Vehicle, val midKeys: KeyPair = CardCrypto.newP256(), var midCert: X509Certificate? = null)

    /** The sessions the car maker opened for an owner or a friend, to the car they are for. */
    val sessions = mutableMapOf<String, Vehicle>()
    /** Shares being made (by the owner's session id) and offered (by share id). */
    val shares = mutableMapOf<String, Share>()
    /** The key certificates issued by op-sign and share-cert-sign, and their car, by key id (upper-case hex). */
    val keyCerts = mutableMapOf<String, Pair<X509Certificate, Vehicle>>()
    private val oems = mutableMapOf<String, Oem>()

    private fun oem(id: String): Oem = synchronized(oems) { oems.getOrPut(id.uppercase()) { Oem(id.uppercase()) } }

    override fun route(call: Call): Reply {
        val b = call.body
        val p = call.path.substringAfter("nfc/car-key/torderen/")
        if (p == "key/v3/track-key") {
            val keyId = b.str("keyId") ?: return fail(40001, "keyId missing")
            if (b.str("encryptSsoId").isNullOrEmpty()) return fail(30004, "user not logged in")
            keys[keyId.uppercase()] = Key(b, carControl = b["carControl"])
            return ok(mapOf("vehicleProfile" to profile(b), "sharedKeys" to emptyList<Any>(), "vehicleProprietaryData" to null))
        }
        if (p == "key/v1/query-car-key") return ok(keys.map { (id, k) ->
            mapOf("keyId" to id, "keyName" to k.request.str("keyName"), "status" to k.status,
                "vehicleSupportType" to k.request.str("vehicleSupportType"), "activated" to if (k.status == "ACTIVE") 1 else 0,
                "rkeSupport" to true, "customData" to k.request["customData"])
        })
        if (p == "ca/v1/query-cer") {
            val type = b.int("certificateType") ?: return fail(40001, "certificateType missing")
            val oemId = b.str("vehicleOemId") ?: ""
            val cert = oemCerts[type to oemId] ?: sessions.values.firstOrNull { it.oemId.equals(oemId, true) }?.let {
                CardCrypto.hex(if (type == 21) oem(oemId).caCert.encoded else oem(oemId).authCert.encoded)
            } ?: return ok(emptyList<Any>())
            return ok(listOf(mapOf("certificateHex" to cert, "certificateName" to "type$type", "type" to type)))
        }
        sharing(p, b)?.let { return it }
        val keyId = b.str("keyId")?.uppercase() ?: return fail(40001, "keyId missing")
        val key = keys[keyId] ?: return fail(40004, "key $keyId not tracked")
        return when (p) {
            "key/v1/get-sync-key-info" -> ok(mapOf("keyId" to keyId, "keyStatus" to statusCode(key),
                "vehicleProfile" to profile(key.request), "sharedKeys" to emptyList<Any>(), "vehicleProprietaryData" to null))
            "key/v1/get-vehicle-profile" -> ok(mapOf("vehicleProfile" to profile(key.request)))
            "key/v2/manager-key" -> {
                key.status = when (b.str("action")) {
                    "DELETE", "TERMINATE" -> "TERMINATED"
                    "SUSPEND" -> "SUSPENDED"
                    "RESUME" -> "ACTIVE"
                    else -> return fail(40001, "action ${b.str("action")} unknown")
                }
                ok(mapOf("sharedKeys" to emptyList<Any>()))
            }
            "key/v1/notify-key-event" -> ok(!b.str("dkAttestation").isNullOrEmpty())
            "key/v1/update-key-info" -> { key.carControl = b["carControl"]; ok(true) }
            "key/v1/vehicle/status/control" -> {
                @Suppress("UNCHECKED_CAST")
                val request = gson.fromJson(b.str("remoteControlRequestData"), Map::class.java) as Map<String, Any?>
                val extra = request["extra"] as Map<*, *>
                (request["vehicleStatus"] as Map<*, *>)["vehicleStatusList"].let { it as List<*> }.forEach {
                    key.functions[(it as Map<*, *>)["funcName"].toString()] = it
                }
                key.counter = (extra["counter"] as Number).toInt()
                key.vehicleStatus = gson.toJson(mapOf("vehicleStatus" to mapOf("version" to 0, "vehicleStatusList" to key.functions.values),
                    "updateTime" to System.currentTimeMillis().toString(), "counter" to key.counter, "requestTimestamp" to extra["timestamp"]))
                ok(true)
            }
            "key/v1/vehicle/status/fetch" -> ok(mapOf("queryTimestamp" to System.currentTimeMillis()))
            "key/v1/get-vehicle-status" -> ok(mapOf("keyId" to keyId, "counter" to key.counter,
                "version" to (b.int("version") ?: 0), "remoteStatusData" to key.vehicleStatus.takeIf { b.int("counter") == key.counter },
                "remoteLatestStatusData" to key.vehicleStatus))
            else -> Reply(404, mapOf("message" to "no route ${call.path}"))
        }
    }

    /** op-sign and the sharing calls; null for other paths. */
    private fun sharing(p: String, b: Map<String, Any?>): Reply? { return when (p) {
        "key/v1/op-sign" -> {
            val vehicle = sessions[b.str("sessionId")] ?: return fail(40004, "session unknown")
            if (!vehicle.oemId.equals(b.str("vehicleOemId"), true)) return fail(40001, "vehicleOemId does not match the session")
            val csr = csr(b.str("ownerDkCsrAttestation")) ?: return fail(40001, "bad CSR")
            val oem = oem(vehicle.oemId)
            val cert = CardCrypto.issue(X500Name(oem.caCert.subjectX500Principal.name), oem.ca.private, csr.subject, csr.publicKey, 1, emptyList())
            keyCerts[CardCrypto.hex(keyIdOf(csr))] = cert to vehicle
            ok(keyData(vehicle, csr, "ownerDkCert" to cert))
        }
        "key/v1/share/get-mid-crs" -> {
            val vehicle = sessions[b.str("sessionId")] ?: return fail(40004, "session unknown")
            if (!vehicle.oemId.equals(b.str("vehicleOemId"), true)) return fail(40001, "vehicleOemId does not match the session")
            val share = Share(vehicle).also { shares[b.str("sessionId")!!] = it }
            val csr = Tlv.encode(0x7F22, CardCrypto.csr("CN=Share ${b.str("sessionId")}", share.midKeys))
            ok(mapOf("midShareCsrAttestation" to b64(csr + Tlv.encode(0x9E, CardCrypto.signRaw(oem(vehicle.oemId).auth.private, csr)))))
        }
        "key/v1/share/put-mid-cert" -> {
            val share = shares[b.str("sessionId")] ?: return fail(40004, "no share requested in this session")
            val der = Tlv.find(Tlv.parse(Base64.getDecoder().decode(b.str("midShareCert"))), 0x7F4C) ?: return fail(40001, "no certificate")
            val cert = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
            if (cert.publicKey != share.midKeys.public) return fail(40001, "certificate is not for the share's key")
            if (keyCerts.values.none { verifies(cert, it.first.publicKey) }) return fail(40003, "certificate not issued by a key")
            val shareId = CardCrypto.hex(CardCrypto.randomBytes(8))
            share.midCert = cert
            shares.remove(b.str("sessionId"))
            shares[shareId] = share
            ok(mapOf("shareId" to shareId))
        }
        "key/v1/share/share-cert-sign" -> {
            val share = shares[b.str("shareId")] ?: return fail(40004, "share unknown")
            val midCert = share.midCert ?: return fail(40004, "share not offered")
            val csr = csr(b.str("sharedDkCsrAttestation")) ?: return fail(40001, "bad CSR")
            val cert = CardCrypto.issue(X500Name(midCert.subjectX500Principal.name), share.midKeys.private, csr.subject, csr.publicKey, 1, emptyList())
            keyCerts[CardCrypto.hex(keyIdOf(csr))] = cert to share.vehicle
            ok(keyData(share.vehicle, csr, "sharedDkCert" to cert) + ("midShareCert" to b64(midCert.encoded)))
        }
        "key/v1/share/get-attestation-request" -> {
            // A key that is not the owner's shares on: the cloud certifies the share's intermediate key
            // and asks the sharer's key to attest it (7F49), for the car's secure region (7F4A), signed by the OEM CA.
            val keyId = b.str("keyId")?.uppercase() ?: return fail(40001, "keyId missing")
            val vehicle = keyCerts[keyId]?.second ?: return fail(40004, "key $keyId unknown")
            val oem = oem(vehicle.oemId)
            val share = Share(vehicle).apply {
                midCert = CardCrypto.issue(X500Name(oem.caCert.subjectX500Principal.name), oem.ca.private, X500Name("CN=Share ${b.str("sessionId")}"), midKeys.public, 1, emptyList())
            }
            shares[b.str("sessionId") ?: return fail(40001, "sessionId missing")] = share
            val end = java.time.LocalDateTime.parse(b.str("endDate")).format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'"))
            val request = Tlv.encode(0x7F49, Tlv.encode(0x89, CardCrypto.unhex(keyId)) + Tlv.encode(0x7F4C, share.midCert!!.encoded) +
                Tlv.encode(0x97, CardCrypto.unhex(b.str("keyPrivilege") ?: "")) + Tlv.encode(0x98, end.toByteArray()))
            val region = Tlv.encode(0x7F4A, Tlv.encode(0x80, CardCrypto.unhex(vehicle.oemId)))
            ok(mapOf("sharingAttestationRequest" to b64(request + region + Tlv.encode(0x9E, CardCrypto.signRaw(oem.ca.private, request + region)))))
        }
        "key/v1/share/put-attestation" -> {
            // SEQUENCE { tbs SEQUENCE { keyId, intermediate certificate, access, end }, BIT STRING signature by the key }
            val share = shares[b.str("sessionId")] ?: return fail(40004, "no share requested in this session")
            val attestation = org.bouncycastle.asn1.ASN1Sequence.getInstance(Base64.getDecoder().decode(b.str("sharingAttestation")))
            val tbs = org.bouncycastle.asn1.ASN1Sequence.getInstance(attestation.getObjectAt(0))
            val keyId = CardCrypto.hex(ASN1OctetString.getInstance(tbs.getObjectAt(0)).octets)
            val keyCert = keyCerts[keyId]?.first ?: return fail(40004, "key $keyId unknown")
            if (!ASN1OctetString.getInstance(tbs.getObjectAt(1)).octets.contentEquals(share.midCert!!.encoded)) return fail(40001, "not the share's certificate")
            val valid = java.security.Signature.getInstance("SHA256withECDSA").run {
                initVerify(keyCert.publicKey); update(tbs.encoded)
                verify(org.bouncycastle.asn1.DERBitString.getInstance(attestation.getObjectAt(1)).octets)
            }
            if (!valid) return fail(40003, "attestation not signed by the key")
            val shareId = CardCrypto.hex(CardCrypto.randomBytes(8))
            shares.remove(b.str("sessionId"))
            shares[shareId] = share
            ok(mapOf("shareId" to shareId))
        }
        else -> null
    } }

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    private fun verifies(cert: X509Certificate, key: PublicKey) = try { cert.verify(key); true } catch (e: Exception) { false }

    /** The applet's CSR as the app sends it: Base64 of 7F22 {PKCS#10}; null when it is none or its signature fails. */
    private fun csr(attestation: String?): JcaPKCS10CertificationRequest? = try {
        val der = Tlv.find(Tlv.parse(Base64.getDecoder().decode(attestation)), 0x7F22)
        JcaPKCS10CertificationRequest(PKCS10CertificationRequest(der))
            .takeIf { it.isSignatureValid(JcaContentVerifierProviderBuilder().build(it.publicKey)) }
    } catch (e: Exception) { null }

    /** The key id the applet put in its CSR (extension 1.3.6.1.4.1.41577.2.2). */
    private fun keyIdOf(csr: JcaPKCS10CertificationRequest): ByteArray {
        val ext = Extensions.getInstance(csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest).first().attrValues.getObjectAt(0))
        return ASN1OctetString.getInstance(ext.getExtension(ASN1ObjectIdentifier("1.3.6.1.4.1.41577.2.2")).parsedValue).octets
    }

    /** The key's certificate, the car's certificate and the car's BLE data encrypted to the key (hex). */
    private fun keyData(vehicle: Vehicle, csr: JcaPKCS10CertificationRequest, cert: Pair<String, X509Certificate>): Map<String, Any?> {
        val oem = oem(vehicle.oemId)
        val vehicleCert = CardCrypto.issue(X500Name(oem.caCert.subjectX500Principal.name), oem.ca.private, X500Name("CN=${vehicle.vehicleId}"), vehicle.keys.public, 5, emptyList())
        val keyId = keyIdOf(csr)
        return mapOf(cert.first to b64(cert.second.encoded), "vehicleCert" to b64(vehicleCert.encoded),
            "bleAddress" to ecies(csr.publicKey, keyId, vehicle.bleAddress), "bleIrk" to ecies(csr.publicKey, keyId, ByteArray(0)),
            "bleBroadcastKey" to ecies(csr.publicKey, keyId, vehicle.broadcastKey))
    }

    /** ECIES to a key: ephemeral point || AES-128-GCM, key and IV by HKDF-SHA256 (salt: the key id in 32 bytes, info "DigitalKeyEcies"). */
    private fun ecies(to: PublicKey, keyId: ByteArray, plain: ByteArray): String {
        val eph = CardCrypto.newP256()
        val agreement = javax.crypto.KeyAgreement.getInstance("ECDH").apply { init(eph.private); doPhase(to, true) }
        val okm = ByteArray(28)
        org.bouncycastle.crypto.generators.HKDFBytesGenerator(org.bouncycastle.crypto.digests.SHA256Digest()).apply {
            init(org.bouncycastle.crypto.params.HKDFParameters(agreement.generateSecret(), keyId.copyOf(32), "DigitalKeyEcies".toByteArray()))
            generateBytes(okm, 0, okm.size)
        }
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(okm, 0, 16, "AES"), javax.crypto.spec.GCMParameterSpec(128, okm, 16, 12))
        return CardCrypto.hex(CardCrypto.point(eph.public) + cipher.doFinal(plain))
    }

    /** In the key's own status numbers, as the app stores them (KeyInfo: 3 activated, 4 suspended, 5 terminated). */
    private fun statusCode(key: Key) = when (key.status) { "ACTIVE" -> 3; "SUSPENDED" -> 4; else -> 5 }

    private fun profile(request: Map<String, Any?>) = mapOf(
        "vehicleModel" to (request.str("vehicleBrandId") ?: "") + "/" + (request.str("vehicleId") ?: ""),
        "rkeFunctions" to emptyList<Any>(), "remoteFunctions" to emptyList<Any>(), "keyAccessProfiles" to emptyList<Any>(),
        "shareLimit" to 5, "passiveEntries" to emptyList<Any>(), "cardImgResId" to "")
}
