// Stand-in for the CCC OEM/TSM key server (BasicNetTask's host, the RUS whitelist's OEM_server_URL):
// SCP03 key delivery over ECDH P-256 + AES-128-CCM, the TSM script session, the certificate
// service with the test PKI it is given, and the key registry (track, manage, query, grace period,
// sharing records; an owner's termination of a friend key only when an owner key signed it). Every
// answer is computed from the request and the state earlier requests left.
package standin.server

import com.android.se.CardCrypto
import com.android.se.Tlv
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.CCMBlockCipher
import org.bouncycastle.crypto.paddings.ISO7816d4Padding
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.util.BigIntegers
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.Hex
import java.math.BigInteger
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.UUID
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * @param deviceOemCa the Device OEM CA that signs instance CAs (sign-cer), with [deviceOemCaKey].
 * @param certs the certificates query-cer serves, by QueryCertNetTask.CertType code.
 * @param vehicleEncKey the key of the vehicle OEM encryption certificate (type 3), which opens an owner's termination request.
 */
class OemTsmServer(
    private val deviceOemCa: X509Certificate? = null,
    private val deviceOemCaKey: PrivateKey? = null,
    private val certs: Map<Int, ByteArray> = emptyMap(),
    private val vehicleEncKey: PrivateKey? = null,
) : JsonServer() {
    private val random = SecureRandom()
    private val master = ByteArray(32).also { random.nextBytes(it) }
    private val curve = ECNamedCurveTable.getParameterSpec("secp256r1")

    /** The SCP03 key set handed out per CPLC (and aid): key1..key3 hex and the version. */
    val ssdKeys = mutableMapOf<String, Map<String, Any>>()
    /** Open TSM sessions: id to the commands last sent. */
    private val sessions = mutableMapOf<String, List<Map<String, String>>>()
    private val sessionActions = mutableMapOf<String, String>()
    /** The scripts cards ran to the end: "actionType aid" (the aid in upper case). */
    val scriptsRun = mutableListOf<String>()
    /** Keys registered by track_key, by keyID: the request and its status. */
    val keys = mutableMapOf<String, MutableMap<String, Any?>>()
    val uploadedCerts = mutableListOf<Map<String, Any?>>()
    val sharingRecords = mutableMapOf<String, Map<String, Any?>>()

    override fun route(call: Call): Reply {
        val b = call.body
        val p = call.path
        return when {
            p.endsWith("/tsm/v1/query-ssd-key") -> querySsdKey(b)
            p.endsWith("/script-init") -> scriptInit(b)
            p.endsWith("/script-request") -> scriptRequest(b)
            p.endsWith("/ca/v1/query-cer") -> queryCer(b)
            p.endsWith("/ca/v1/sign-cer") -> signCer(b)
            p.endsWith("/ca/v1/upload-cer") -> { uploadedCerts.add(b); ok(true) }
            p.endsWith("/ca/v1/upload_carkey") -> { keys.getOrPut(b.str("keyId") ?: "") { mutableMapOf() }.putAll(b); ok(true) }
            p.endsWith("/key/v1/track_key") -> trackKey(b)
            p.endsWith("/key/v1/manager_key") -> manageKey(b)
            p.endsWith("/key/v1/query-car-key") -> queryCarKey(b)
            p.endsWith("/key/v1/rke-ua-grace-period") -> gracePeriod(b)
            p.endsWith("/key/v1/dkf/modify-shared-card") -> {
                val id = b.str("mailboxId") ?: return fail(400, "mailboxId missing")
                sharingRecords[id] = b; ok(true)
            }
            p.endsWith("/key/v1/query-automaker-info") ->
                ok(keys.values.mapNotNull { it["oemName"] ?: it["autoMakerName"] }.distinct().map { mapOf("automakerName" to it, "pkgs" to emptyList<String>()) })
            else -> Reply(404, mapOf("message" to "no route ${call.path}"))
        }
    }

    /** ECDH with the device point, then the key set as JSON under AES-128-CCM (8-byte nonce, 4-byte tag). */
    private fun querySsdKey(b: Map<String, Any?>): Reply {
        val cplc = b.str("cplc")?.takeIf { it.isNotEmpty() } ?: return fail(400, "cplc missing")
        val device = curve.curve.createPoint(BigInteger(b.str("pkxDevice"), 16), BigInteger(b.str("pkyDevice"), 16))
        if (!device.isValid) return fail(400, "device point not on P-256")
        val d = BigInteger(1, ByteArray(32).also { random.nextBytes(it) }).mod(curve.n)
        val server = curve.g.multiply(d).normalize()
        val shared = BigIntegers.asUnsignedByteArray(device.multiply(d).normalize().affineXCoord.toBigInteger())
        val keySet = ssdKey(cplc + (b.str("aid") ?: ""))
        val iv = ByteArray(8).also { random.nextBytes(it) }
        val data = ccm(shared.copyOfRange(0, 16), iv, gson.toJson(keySet).toByteArray())
        return ok(mapOf(
            "pkxServer" to Hex.toHexString(BigIntegers.asUnsignedByteArray(32, server.affineXCoord.toBigInteger())),
            "pkyServer" to Hex.toHexString(BigIntegers.asUnsignedByteArray(32, server.affineYCoord.toBigInteger())),
            "encryptedData" to Hex.toHexString(data), "iv" to Hex.toHexString(iv)))
    }

    /** CPLC and aid are hex in either case (query-ssd-key and script-init spell the aid differently). */
    private fun ssdKey(name: String): Map<String, Any> = ssdKeys.entries.firstOrNull { it.key.equals(name, true) }?.value ?: ssdKeys.getOrPut(name) {
        mapOf("key1" to derive(name, 1), "key2" to derive(name, 2), "key3" to derive(name, 3), "keySetVersion" to 0x30)
    }

    /** PUT KEY of the SSD's key set (ENC, MAC, DEK = key1..3, each with its AES check value), as query-ssd-key hands it out. */
    private fun putKey(keySet: Map<String, Any>): String {
        val kvn = "%02X".format(keySet["keySetVersion"] as Int)
        val body = kvn + (1..3).joinToString("") { i ->
            val key = Hex.decode(keySet["key$i"] as String)
            val c = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding").apply { init(javax.crypto.Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }
            "881110" + Hex.toHexString(key).uppercase() + "03" + Hex.toHexString(c.doFinal(ByteArray(16) { 1 }).copyOf(3)).uppercase()
        }
        return "80D8" + kvn + "81" + lv(body)
    }

    private fun derive(name: String, i: Int): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(master, "HmacSHA256")) }
        return Hex.toHexString(mac.doFinal("$name/$i".toByteArray()).copyOf(16)).uppercase()
    }

    private fun ccm(key: ByteArray, nonce: ByteArray, plain: ByteArray): ByteArray {
        val c = CCMBlockCipher.newInstance(AESEngine.newInstance())
        c.init(true, AEADParameters(KeyParameter(key), 32, nonce))
        val out = ByteArray(c.getOutputSize(plain.size))
        val n = c.processBytes(plain, 0, plain.size, out, 0)
        c.doFinal(out, n)
        return out
    }

    /** The script for an action: SELECT the ISD, then the action's own command. */
    private fun scriptInit(b: Map<String, Any?>): Reply {
        val cplc = b.str("cplc")?.takeIf { it.isNotEmpty() } ?: return fail(400, "cplc missing")
        val aid = b.str("aid") ?: "A000000809434343444B417631"
        val isd = "A000000151000000"
        val action = when (b.str("actionType")) {
            // the new SSD gets the key set query-ssd-key hands out for this card (and aid)
            "CREATE_SSD" -> "80E60C00" + lv("00" + lv(aid) + lv(aid) + "01" + "00" + "02C900" + "00") +
                "|" + putKey(ssdKey(cplc + (b.str("aid") ?: "")))
            "DELETE" -> "80E40080" + lv("4F" + lv(aid))
            "UPGRADE" -> "80E60200" + lv(lv(aid) + "00" + "00" + "00" + "00")
            else -> return fail(400, "actionType unknown")
        }
        val commands = (listOf("00A40400" + lv(isd)) + action.split("|")).mapIndexed { i, apdu ->
            mapOf("index" to "${i + 1}", "command" to apdu, "checker" to ".*9000", "result" to "")
        }
        val session = UUID.randomUUID().toString()
        sessions[session] = commands
        sessionActions[session] = b.str("actionType") + " " + aid.uppercase()
        return ok(mapOf("session" to session, "nextStep" to "1", "commands" to commands))
    }

    /** Checks each result against the checker it was sent with; all matched ends the session. */
    private fun scriptRequest(b: Map<String, Any?>): Reply {
        val session = b.str("session") ?: return fail(400, "session missing")
        val sent = sessions.remove(session) ?: return fail(404, "session unknown")
        @Suppress("UNCHECKED_CAST")
        val results = ((b["commandResults"] as? Map<String, Any?>)?.get("results") as? List<Map<String, Any?>>).orEmpty()
        val matched = sent.all { cmd ->
            val r = results.firstOrNull { it["index"] == cmd["index"] }?.get("result")?.toString() ?: ""
            Regex(cmd.getValue("checker"), RegexOption.IGNORE_CASE).containsMatchIn(r)
        }
        val action = sessionActions.remove(session)
        return if (matched) ok(mapOf("session" to session, "nextStep" to "EOF", "commands" to emptyList<Any>())).also { scriptsRun.add(action!!) }
        else fail(500, "script step failed")
    }

    private fun lv(hex: String) = "%02X".format(hex.length / 2) + hex

    private fun queryCer(b: Map<String, Any?>): Reply {
        val type = b.int("certificateType") ?: return fail(400, "certificateType missing")
        val wanted = if (type == -1) certs.keys.sorted() else listOf(type).filter { it in certs }
        if (wanted.isEmpty()) return fail(404, "no certificate of type $type")
        return ok(wanted.map { t ->
            mapOf("cplc" to (b.str("cplc") ?: ""), "certificateString" to Hex.toHexString(certs.getValue(t)).uppercase(),
                "certificateName" to "type$t", "automakerName" to (b.str("automakerName") ?: ""), "type" to t)
        })
    }

    /** Issues the instance CA from its CSR under the Device OEM CA. */
    private fun signCer(b: Map<String, Any?>): Reply {
        val ca = deviceOemCa ?: return fail(500, "no CA")
        val csr = PKCS10CertificationRequest(Hex.decode(b.str("certificateHexString") ?: return fail(400, "csr missing")))
        if (!csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(csr.subjectPublicKeyInfo))) return fail(400, "csr signature invalid")
        val now = System.currentTimeMillis()
        val builder = X509v3CertificateBuilder(X500Name.getInstance(ca.subjectX500Principal.encoded),
            BigInteger(64, random), Date(now - 60_000), Date(now + 2 * 365 * 86_400_000L), csr.subject, csr.subjectPublicKeyInfo)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(0))
            .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign))
        val cert = JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(deviceOemCaKey)))
        return ok(Hex.toHexString(cert.encoded).uppercase())
    }

    /** Registers the key; the reply carries the status header and what the request named. */
    private fun trackKey(b: Map<String, Any?>): Reply {
        val keyId = b.str("keyID") ?: return fail(400, "keyID missing")
        keys[keyId] = (b + ("status" to "ACTIVE")).toMutableMap()
        // An owner key is entitled to everything (1..4), a shared key to access only (1).
        val entitlements = (if (b.str("keyType") == "OWNER") 1..4 else 1..1).map { mapOf("value" to it, "description" to "e$it", "longDescription" to "entitlement $it") }
        val digest = MessageDigest.getInstance("SHA-256").digest(keyId.toByteArray())
        return ok(mapOf(
            "responseHeader" to mapOf("statusCode" to "200", "subStatusCode" to "", "statusMessage" to "OK"),
            "keyID" to keyId, "brand" to (b.str("autoMakerName") ?: ""), "model" to "",
            "decryptUiBundle" to mapOf("ktsSignature" to sign(keyId), "uiIdentifier" to keyId, "activationRequired" to false,
                "entitlement" to entitlements.first(), "supportedEntitlements" to mapOf("entitlements" to entitlements)),
            // the slot the key takes online, and the mailbox data for a friend's token
            "decryptVehicleMobilizationData" to mapOf("slotIdentifier" to Hex.toHexString(digest.copyOf(8)).uppercase(),
                "confidentialMailboxData" to Hex.toHexString(digest.copyOfRange(8, 24)).uppercase(),
                "ephemeralPublicKey" to Hex.toHexString(digest.copyOfRange(24, 32)).uppercase())))
    }

    private fun sign(keyId: String) = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(master + keyId.toByteArray())).uppercase()

    private fun manageKey(b: Map<String, Any?>): Reply {
        val keyId = b.str("keyID") ?: return fail(400, "keyID missing")
        val key = keys[keyId] ?: return ok(mapOf("responseHeader" to mapOf("statusCode" to "404", "subStatusCode" to "", "statusMessage" to "key not tracked")))
        @Suppress("UNCHECKED_CAST")
        val ownerRequest = b["deviceRemoteTerminationRequest"] as? Map<String, Any?>
        if (ownerRequest != null && !signedByOwner(keyId, ownerRequest))
            return ok(mapOf("responseHeader" to mapOf("statusCode" to "403", "subStatusCode" to "", "statusMessage" to "not signed by an owner key")))
        val status = when (b.str("action")) {
            "TERMINATE", "TERMINATE_OWNER" -> "TERMINATED"
            "SUSPEND" -> "SUSPENDED"
            "RESUME", "ACTIVATE" -> "ACTIVE"
            else -> key["status"]
        }
        key["status"] = status
        // The answer carries the key's status as a number: 1 active, 2 suspended, 3 terminated.
        val code = when (status) { "ACTIVE" -> 1; "SUSPENDED" -> 2; else -> 3 }
        return ok(mapOf("responseHeader" to mapOf("statusCode" to "200", "subStatusCode" to "", "statusMessage" to "OK"), "status" to code))
    }

    /**
     * Opens an owner's termination request (ECDH of the sender's ephemeral key with [vehicleEncKey], keys from
     * SHA-256(secret || 00000001 || ephemeral || vehicle point), AES with ISO 7816-4 padding, then AES-CMAC) and
     * checks its 7F40: 50 names [keyId], 58 and 5D are SHA-256 of that 50, and 9E signs 41 || 92 || 5D under the
     * endpoint certificate uploaded (upload-cer) for a key tracked as OWNER.
     */
    private fun signedByOwner(keyId: String, request: Map<String, Any?>): Boolean {
        val ephemeral = Hex.decode(request.str("ephemeralPublicKey") ?: return false)
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(vehicleEncKey ?: return false); doPhase(CardCrypto.publicKey(ephemeral), true); generateSecret()
        }
        val vehiclePoint = CardCrypto.point(x509(certs.getValue(3)).publicKey)
        val km = CardCrypto.sha256(secret + byteArrayOf(0, 0, 0, 1) + ephemeral + vehiclePoint)
        val data = Base64.decode(request.str("data") ?: return false)
        val sealed = data.copyOf(data.size - 16)
        if (!CardCrypto.cmac(km.copyOfRange(16, 32), sealed).contentEquals(data.copyOfRange(data.size - 16, data.size))) return false
        val aes = PaddedBufferedBlockCipher(AESEngine.newInstance(), ISO7816d4Padding()).apply { init(false, KeyParameter(km.copyOf(16))) }
        val out = ByteArray(aes.getOutputSize(sealed.size))
        val n = aes.processBytes(sealed, 0, sealed.size, out, 0)
        val plain = out.copyOf(n + aes.doFinal(out, n))
        val fields = Tlv.parse(Tlv.find(Tlv.parse(plain), 0x7F40) ?: return false)
        val named = Tlv.find(fields, 0x50) ?: return false
        val digest = Tlv.find(fields, 0x5D)
        if (!Hex.toHexString(named).equals(keyId, true) || !CardCrypto.sha256(Tlv.encode(0x50, named)).let { it.contentEquals(digest) && it.contentEquals(Tlv.find(fields, 0x58)) }) return false
        val rs = Tlv.find(fields, 0x9E)?.takeIf { it.size == 64 } ?: return false
        val signed = (Tlv.find(fields, 0x41) ?: return false) + (Tlv.find(fields, 0x92) ?: return false) + digest!!
        return uploadedCerts.filter { it["certificateName"] == "endpoint_cert" }.map { x509(Hex.decode(it.str("certificateHexString"))) }
            .filter { cert -> keys.any { (id, k) -> id.equals(CardCrypto.hex(CardCrypto.keyId(cert.publicKey)), true) && k["keyType"] == "OWNER" } }
            .any { cert -> Signature.getInstance("SHA256withPLAIN-ECDSA", BouncyCastleProvider()).run { initVerify(cert.publicKey); update(signed); verify(rs) } }
    }

    private fun x509(der: ByteArray) = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate

    private fun queryCarKey(b: Map<String, Any?>): Reply {
        val keyId = b.str("keyId")
        return ok(keys.filterKeys { keyId == null || it.equals(keyId, true) }.map { (id, k) ->
            // the cloud's word for an active key is SUC
            mapOf("keyId" to id, "status" to (if (k["status"] == "ACTIVE") "SUC" else k["status"]), "keyType" to k["keyType"], "vehicleOemName" to k["autoMakerName"],
                "userAuthorizationGracePeriod" to k["userAuthorizationGracePeriod"])
        })
    }

    private fun gracePeriod(b: Map<String, Any?>): Reply {
        val key = keys[b.str("keyId") ?: ""] ?: return ok(false)
        key["userAuthorizationGracePeriod"] = b["userAuthorizationGracePeriod"]
        return ok(true)
    }
}
