/*
 * Keeps per-key digital-key data for a vehicle key flow: key record status changes, certificate
 * rows, a byte mailbox per key, and an ephemeral ECDH handshake that derives and stores a
 * persistent key. Key record edits go through DigitalKeyManager, which looks up a record, changes
 * its status or oemData and saves it back, while certificate rows come from the certificate store
 * and are matched by hex key id. Mailbox reads and writes run under one lock and call loadMailBox
 * first, so the in-memory map is filled from shared preferences before use. The handshake is
 * stateful and ordered: sendRawApdu parses the vehicle TLVs and creates the ephemeral key pair in
 * instance fields, and sendManagedApdu reads those fields to derive and save keys. Rows written by
 * personalizeKey hold the private key that encryptData and decryptData later decode.
 */
package com.oplus.cardigitalkey.dkf.storage2

import android.content.Context
import apdu.StatusWords
import com.oplus.cardigitalkey.utils.TlvTags
import com.jalrovik.utils.AppUtil
import com.jalrovik.utils.Base64
import com.oplus.cardigitalkey.R
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.adpu.tlv.toByteArray2
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.AesUtils
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.HashUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.RawResourceUtil
import com.oplus.cardigitalkey.utils.ToastUtil
import app.carkey.crypto.CertificateHelper
import org.bouncycastle.asn1.x500.X500Name
import crypto.ecies.EciesDecryptor
import oma.RkeOmaTask
import org.bouncycastle.operator.OperatorCreationException
import app.prefs.SharedPreferenceUtils
import java.security.KeyPair
import java.security.PrivateKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.KeyAgreement
import kotlin.concurrent.withLock
import org.bouncycastle.math.ec.ECCurve
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.math.ec.custom.sec.SecP256R1Curve

class TorderenDigitalKeyRepoDbImpl(val context: Context) :
    TorderenDigitalKeyRepo {
    /**
     * Initialized without locking, so first access is expected from one thread; every caller uses
     * safe calls, so a null store turns lookups into null or empty results rather than exceptions.
     */
    private val digitalKeyCertDao: TorderenDkCertStore? by lazy(LazyThreadSafetyMode.NONE) {
        DkfDataBase.getInstance(context)?.vehicleOemCaCertDao
    }
    /**
     * Uses the default synchronized lazy; if the database instance is null, downloadCert returns
     * an empty array.
     */
    private val oemCaCertDao: TorderenVehicleOemCaStore? by lazy {
        DkfDataBase.getInstance(context)?.dkfDao
    }
    // Thread-safe lock for mailbox operations
    private val lock = ReentrantLock()
    // In-memory mailbox data, keyed by hex digitalKeyId
    private val mailboxes = ConcurrentHashMap<String, ByteArray>()

    /**
     * Encoded point of this side's ephemeral public key, set on each sendRawApdu; copyOfRange(1,
     * 33) later drops its first byte and keeps the next 32.
     */
    private var ePublicKey =  byteArrayOf()

    /**
     * Raw value of the vehicle's tag 81, decoded as a P-256 point in sendManagedApdu, so it must
     * be a valid point encoding.
     */
    private var peerEphemeralKey = byteArrayOf()

    /**
     * Value of tag 85 decimal, which is 0x55, the same tag sendManagedApdu uses to re-encode it in
     * the signed TLVs.
     */
    private var vehicleData =  byteArrayOf()

    /**
     * Set only by sendRawApdu after its TLVs parse; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vehicleId: ByteArray

    /**
     * Result of the first deriveKey in sendManagedApdu; sendSecureApdu saves it again when p2 is
     * 1, and it is an empty array until a handshake has run.
     */
    private var derivedKey =  byteArrayOf()

    /**
     * Same rule as vehicleId: sendManagedApdu needs a prior sendRawApdu that reached key
     * generation, which does not happen when no key matches the vehicle id.
     */
    private  lateinit var eKeyPair: KeyPair

    companion object {
        @Volatile
        private var INSTANCE: TorderenDigitalKeyRepoDbImpl? = null

        /**
         * Double-checked locking on the companion with a volatile field; the context from the
         * first call is kept and later contexts are ignored.
         */
        fun getInstance(context: Context): TorderenDigitalKeyRepoDbImpl {
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        INSTANCE = TorderenDigitalKeyRepoDbImpl(context)
                    }
                }
            }
            return INSTANCE!!
        }
    }
     /**
      * Returns false only when no key record matches; otherwise rewrites oemData with
      * updateOemData(1, 1, ...) and saves the record. isLocked makes the same call with 0 as the
      * second argument.
      */
     override suspend fun validateKey(digitalKeyId: ByteArray): Boolean {
        var digitaldata = DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(digitalKeyId)
        if (digitaldata == null){
            Logger2.error("TorderenDigitalKeyRepoDbImpl","keyId is wrong,not exist!")
            return false
        }
        digitaldata.oemData = DigitalKeyUtil.updateOemData(1,1,digitaldata.oemData)
        DigitalKeyManager.getInstance(AppUtil.getAppContext()).saveDigitalKeyData(listOf(digitaldata))
        return true
    }

    override suspend fun verifyVehicleCert(
        vehicleCert: ByteArray,
        signature: ByteArray,
        responseData: ByteArray,
        responseSignature: ByteArray,
        fLKVehicleCert: ByteArray,
        fLKVehicleCertId: ByteArray,
        vehicleIdHash: ByteArray
    ): Boolean {
        return false
    }

    override suspend fun buildKeyInfo(
        digitalKeyId: ByteArray,
        sessionId: ByteArray,
        vehicleCarData: ByteArray
    ): RkeOmaTask.RkeResult {
      TODO("Not yet implemented")
    }

    override suspend fun checkCardState(keyId: ByteArray): Boolean {
       // todo  返回ture还是false还得再定
        return true
    }

    /**
     * p1 of 1 returns REFERENCED_DATA_NOT_FOUND; p1 of 0 with p2 of 1 also persists derivedKey for
     * keyId; every other p1/p2 pair, including p2 of 2, ends in the SUCCESS response.
     */
    override suspend fun sendSecureApdu(apdu: Apdu, keyId: ByteArray?): ByteArray {
        if(apdu.p1 == 1.toByte()) {
            Logger2.error("TorderenDigitalKeyRepoDbImpl", "认证失败 ")
            return ApduResponse.REFERENCED_DATA_NOT_FOUND.toBytes();
        }else if (apdu.p1 == 0.toByte()){
            val p2 = apdu.p2
            if (p2 == 1.toByte()){
                Logger2.debug("TorderenDigitalKeyRepoDbImpl", "标准认证成功 ")
                ToastUtil.show("标准认证成功" )
                saveKPersistent(derivedKey,keyId)
            }else if(p2 == 2.toByte()) {
                Logger2.debug("TorderenDigitalKeyRepoDbImpl", "快速认证成功 ")
                ToastUtil.show("快速认证成功" )
            }
        }

        return ApduResponse.SUCCESS.toBytes();
    }

    @Throws(ApiException::class)
    override fun readFileSlice(keyId: ByteArray, offset: Int, length: Int): ByteArray {
        Logger2.debug("TorderenDigitalKeyRepoDbImpl","readMailbox keyId: ${ByteUtils.toHex(keyId)}, offset: $offset, length: $length")


        val keyIdHex = ByteUtils.toHex(keyId)
        lock.withLock {
            // loadMailBox catches its own exceptions, so a failed load leaves the map unchanged
            // and the read continues.
            loadMailBox(keyId)
            try {
                val mailboxData = mailboxes[keyIdHex] ?: return byteArrayOf()

                if (offset >= mailboxData.size) {
                    return byteArrayOf()
                }

                val data = mailboxData.copyOfRange(offset, offset + minOf(length, mailboxData.size - offset))

                return data
            } catch (error: Exception) {
                Logger2.error("TorderenDigitalKeyRepoDbImpl","Get mailbox failed for key: ${ByteUtils.toHex(keyId)}...",error)
                throw ApiException(-1, error.message)
            }
        }
    }

    @Throws(ApiException::class)
    override fun verifySignature(keyId: ByteArray, offset: Int, data: ByteArray): Boolean {
        Logger2.debug("TorderenDigitalKeyRepoDbImpl","writeMailbox: keyId: ${ByteUtils.toHex(keyId)}, offset: $offset, data: ${data.size} ${data.contentToString()}")
        val digitalKeyIdHex = ByteUtils.toHex(keyId)

        // Validate input
        if (offset < 0) {
            throw ApiException(20000,"Invalid offset")
        }
        if (data.isEmpty()) {
            throw ApiException(20000,"Empty data")
        }
        if (offset + data.size > 2048) {
            throw ApiException(20000,"Data too large")
        }

        lock.withLock {
            loadMailBox(keyId)
            try {
                // Get or create mailbox data
                val currentData = mailboxes[digitalKeyIdHex] ?: byteArrayOf()

                // Expand mailbox if needed
                val newData: ByteArray
                // offset + data.size <= currentData.size already implies offset <=
                // currentData.size. Example: writing 4 bytes at offset 8 into a 10-byte mailbox
                // ends at 12, so the else branch grows it to 12 and keeps bytes 0..7.
                if (offset <= currentData.size && offset + data.size <= currentData.size) {
                    // Writing within existing data
                    newData = currentData.copyOf(currentData.size)
                    System.arraycopy(data, 0, newData, offset, data.size)
                } else {
                    // Need to expand mailbox
                    val newSize = offset + data.size
                    // copyOf pads with zeros, so a write at offset 20 into a 10-byte mailbox
                    // leaves bytes 10..19 as zero.
                    newData = currentData.copyOf(newSize)
                    System.arraycopy(data, 0, newData, offset, data.size)
                }

                // Update mailbox
                mailboxes[digitalKeyIdHex] = newData
                // The whole mailbox is stored as one hex string under the hex key id, so the
                // stored copy matches the in-memory array after each successful write.
                SharedPreferenceUtils.putString(context,"torderen_mailbox_store",digitalKeyIdHex, ByteUtils.toHex(newData))
                Logger2.debug("TorderenDigitalKeyRepoDbImpl","Mailbox updated for key: ${
                        ByteUtils.toHex(keyId)
                    }..., old size: ${currentData.size}, new size: ${newData.size}, " +
                            "write range: [$offset, ${offset + data.size})")

            } catch (e: Exception) {
                Logger2.error("TorderenDigitalKeyRepoDbImpl","Write mailbox failed for key: ${ByteUtils.toHex(keyId)}...",e)
                return false
            }
        }
        return true
    }
    /**
     * Builds TLV 75 holding 5E (0x10) and 82 (key id), appends 9D (sessionKey) and hashes the
     * result. encryptData hashes its input again before signing, so the signature covers a digest
     * of this digest. It returns an empty array when no certificate row exists.
     */
    suspend fun terminateDigitalKeyById(digitalKeyId: ByteArray,sessionKey: ByteArray): ByteArray? {
        val keyStatusTlv = TlvElement(TlvTags.tag9D,sessionKey)
        val requestOptionsTlv = TlvElement(byteArrayOf(0x5E), byteArrayOf(0x10))
        val digitalKeyIdTlv = TlvElement(TlvTags.tag82, digitalKeyId)
        val digitalKeyStateTlv = TlvElement(
            byteArrayOf(0x75),
            requestOptionsTlv.encode() + digitalKeyIdTlv.encode()
        )
        val value = HashUtil.digest(digitalKeyStateTlv.encode() + keyStatusTlv.encode())

        return encryptData(digitalKeyId, value)
    }

    /**
     * Sets status 3 on the matching record; verifyMac follows the same path with status 4. Both
     * return false only when the key id is unknown.
     */
    override suspend fun verifyStatus(digitalKeyId: ByteArray): Boolean {
        var digitaldata = DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(digitalKeyId)
        if (digitaldata == null){
            Logger2.error("TorderenDigitalKeyRepoDbImpl","keyId is wrong,not exist!")
            return false
        }
        digitaldata.status = 3
        DigitalKeyManager.getInstance(AppUtil.getAppContext()).saveDigitalKeyData(listOf(digitaldata))
        return true
    }

    override suspend fun verifyAuth(keyId: ByteArray): Boolean {
        // Returns true whether or not a key with this id existed.
        DigitalKeyManager.getInstance(AppUtil.getAppContext()).deleteKey(keyId)
        return true
    }

    override suspend fun verifyResponse(nouce: ByteArray): Boolean {
        return true
    }
    override suspend fun verifyMac(digitalKeyId: ByteArray): Boolean {
        var digitaldata = DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(digitalKeyId)
        if (digitaldata == null){
            Logger2.error("TorderenDigitalKeyRepoDbImpl","keyId is wrong,not exist!")
            return false
        }
        digitaldata.status = 4
        DigitalKeyManager.getInstance(AppUtil.getAppContext()).saveDigitalKeyData(listOf(digitaldata))
        return true
    }

    override suspend fun isLocked(digitalKeyId: ByteArray): Boolean {
            var digitaldata = DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(digitalKeyId)
            if (digitaldata == null){
                    Logger2.error("TorderenDigitalKeyRepoDbImpl","keyId is wrong,not exist!")
                    return false
            }
            digitaldata.oemData = DigitalKeyUtil.updateOemData(1,0,digitaldata.oemData)
            DigitalKeyManager.getInstance(AppUtil.getAppContext()).saveDigitalKeyData(listOf(digitaldata))
        return true
    }

    /**
     * Loads every row and returns the first whose oemId and brandId both match; no match or no
     * store gives an empty array.
     */
    override suspend fun downloadCert(oemId: String, brandId: String): ByteArray {
        Logger2.debug("TorderenDigitalKeyRepoDbImpl","getOemCaCertByOemId: $oemId brandId: $brandId")
          return oemCaCertDao?.getOemCaCerts()?.find { it.oemId == oemId && it.brandId == brandId }?.vehicleOemCaCert ?: byteArrayOf()
    }

    /**
     * Stores the ids and certificates as hex. vehicleCert is filled from vehicleOemCert as well.
     * The private key is stored from its encoded form, which encryptData decodes as PKCS#8, so the
     * key must encode that way.
     */
    override suspend fun personalizeKey(digitalKeyId: ByteArray, sessionId: ByteArray, vehicleOemCert: ByteArray, ownerDkCert: ByteArray, issureDkCert: ByteArray, privateKey: PrivateKey, vehicleOemCaCert: ByteArray, vehicleIdHash: ByteArray, ): Boolean {
        Logger2.debug("TorderenDigitalKeyRepoDbImpl", "storeDigitalKeyCert digitalKeyID: ${ByteUtils.toHex(digitalKeyId)} ")
        val bean = TorderenDkCertbean()
        bean.digitalKeyId = ByteUtils.toHex(digitalKeyId);
        bean.vehicleOemCert = ByteUtils.toHex(vehicleOemCert)
        bean.vehicleCert = ByteUtils.toHex(vehicleOemCert)
        bean.ownerDkCert  = ByteUtils.toHex(ownerDkCert)
        bean.privateKey = ByteUtils.toHex(privateKey?.encoded)
        digitalKeyCertDao?.insertCert(bean)
        return true
    }

    /**
     * Updates only an existing row found by hex key id and inserts it back; when no row matches,
     * nothing is stored.
     */
    private fun saveKPersistent(kPersistent: ByteArray, digitalKeyId: ByteArray?) {
        Logger2.debug("TorderenDigitalKeyRepoDbImpl","saveKpersistent")
        var item =  digitalKeyCertDao?.getAllCerts()?.find { it.digitalKeyId == ByteUtils.toHex(digitalKeyId) }
        item?.kPersistent = ByteUtils.toHex(kPersistent)
        item?.let { digitalKeyCertDao?.insertCert(it) }

    }

    override suspend fun sendEncryptedApdu(apdu: Apdu, keyId: ByteArray?): ByteArray {
        return   ByteUtils.hexToBytes("5a0202009000");
    }

    /**
     * Ignores the APDU content and returns the stored owner certificate bytes for keyId, or an
     * empty array when no row matches.
     */
    override suspend fun sendApdu(apdu: Apdu, keyId: ByteArray?): ByteArray {
        var item =  digitalKeyCertDao?.getAllCerts()?.find { it.digitalKeyId == ByteUtils.toHex(keyId) }
        if (item == null) {
            Logger2.error("TorderenDigitalKeyRepoDbImpl", "dkData is null ")
            return byteArrayOf()
        }
        return ByteUtils.hexToBytes(item.ownerDkCert)
    }

    @Throws(OperatorCreationException::class)
    override suspend fun generateCsr(digitalKeyId: ByteArray, sessionId: ByteArray, vc: String, signature: ByteArray, option: Int, keyPair: KeyPair): String {
        Logger2.debug("TorderenDigitalKeyRepoDbImpl", "createDigitalKey digitalKeyId: ${ByteUtils.toHex(digitalKeyId)} sessionID: ${ByteUtils.toHex(sessionId)}")
        // 生成CSR
        val DN_NAME =
            "CN=SAMPLE_DK_CERT, OU=Organizational Unit, O=Organization, L=Sample City, ST=Sample State, C=China"
        val csr = CertificateHelper.generateCsr(
            keyPair,
            X500Name(DN_NAME),
            digitalKeyId,
            sessionId
        )
        val tlvElement = TlvElement(TlvTags.tag7F22, csr)

        Logger2.debug("TorderenDigitalKeyRepoDbImpl", "createDigitalKey: ${ByteUtils.toHex(tlvElement.encode())}")

        return Base64.encode(tlvElement.encode())
    }

    /**
     * Parses the payload TLVs into the handshake fields; first throws NoSuchElementException if
     * tag 83, 81 or 85 is missing. If no key record matches the vehicle id, it returns an empty
     * array before any key pair is made. Otherwise it makes a new P-256 pair on every call,
     * replacing the state sendManagedApdu reads.
     */
    override suspend fun sendRawApdu(apdu: Apdu, sessionKey: ByteArray?): ByteArray {
        var mode =  apdu.p1;
        var data = TlvElementList(apdu.payload)
        vehicleId = data.getElementList().first { it.tagBytes.contentEquals(TlvTags.tag83) }.value ?: byteArrayOf()

        peerEphemeralKey = data.getElementList().first { it.tagBytes.contentEquals(TlvTags.tag81) }.value ?: byteArrayOf()

        vehicleData = data.getElementList().first { it.tagBytes.contentEquals(85.toByte().toByteArray2()) }.value ?: byteArrayOf()

        var digitalkeydata = DigitalKeyManager.getInstance(AppUtil.getAppContext()).getDigitalKeyDataByVehicleId(vehicleId)
        if (digitalkeydata==null)
            return byteArrayOf();

        eKeyPair = CertificateHelper.generateSecp256r1KeyPair()
        val ePublic = eKeyPair.public

        ePublicKey = CertificateHelper.extractEcPoint(ePublic)

        val cryptogram = byteArrayOf()
        // keyType.toByte keeps only the low 8 bits of the key type.
        val fastSupport = byteArrayOf(digitalkeydata.keyType.toByte())

        val response =
            byteArrayOf(0x90.toByte(), 0x00)

        // p1 of 1 leaves through sw6982 after the handshake fields and key pair are already
        // updated, so no response TLVs are built on that path.
        if (mode == 1.toByte()){
            val ex = ePublicKey.copyOfRange(1, 33);
            val epk = peerEphemeralKey.copyOfRange(1, 33);
            val info = epk + ex + vehicleData
            // Fast authentication always falls back to standard authentication
            loadKPersistent(digitalkeydata.keyId)
            Logger2.debug("TorderenDigitalKeyRepoDbImpl","Kpersistent is empty, 转为标准认证 ")
            return StatusWords.sw6982
        }

        Logger2.debug("TorderenDigitalKeyRepoDbImpl","cryptogram: ${ByteUtils.toHex(cryptogram)} ")
        var certtag =  TlvElement(byteArrayOf(0x84.toByte()), ePublicKey)
        var fastsupport =  TlvElement(TlvTags.tag87, fastSupport)
        var keyid =  TlvElement(TlvTags.tag89,ByteUtils.hexToBytes(digitalkeydata.keyId))

        // Response layout: tag 84 with the full ephemeral point, tag 87 with the key type byte,
        // tag 89 with the key id bytes, then the status bytes 90 00.
        return certtag.encode()+fastsupport.encode()+keyid.encode()+response
    }
    /**
     * Must follow a sendRawApdu that reached key generation. The ECDH secret of the ephemeral
     * private key and the peer point is derived with info, the result is saved as the persistent
     * key, and it is derived again with the same info to get the session keys.
     */
    override suspend fun sendManagedApdu(apdu: Apdu, keyId: ByteArray?): ByteArray {
        val ex = ePublicKey.copyOfRange(1, 33);
        val epk = peerEphemeralKey.copyOfRange(1, 33);
        val ePk = eKeyPair.private

        val factory: ECCurve = SecP256R1Curve()
        val ecPoint: ECPoint = factory.decodePoint(peerEphemeralKey)
        val remotePublicKey = CertificateHelper.buildEcPublicKey(ecPoint)
        val ka: KeyAgreement = KeyAgreement.getInstance("ECDH")
        ka.init(ePk)
        ka.doPhase(remotePublicKey, true)
        val sharedSecret = ka.generateSecret()

        // info is the peer's 32 bytes, then this side's 32 bytes, then vehicleData, so it is 64
        // bytes plus the vehicle data length; the vehicle must build the same order to derive
        // equal keys.
        val info = epk+ex + vehicleData
        Logger2.debug("TorderenDigitalKeyRepoDbImpl","info:  ${ByteUtils.toHex(info)}")
        val kPersist = CertificateHelper.deriveKey(sharedSecret, info)
        derivedKey = kPersist;
        // Saved here under keyId as well as in sendSecureApdu, so the row holds this value even
        // before the vehicle confirms.
        saveKPersistent(derivedKey, keyId)
        val derivaKey = CertificateHelper.deriveKey(derivedKey,info)
        // Bytes 0..15 key the CMAC and bytes 16..31 key the AES-CBC encryption; a derived key
        // shorter than 32 bytes makes copyOfRange throw.
        val ka1 = derivaKey.copyOfRange(0, 16);
        var ka2 = derivaKey.copyOfRange(16, 32);

        val a1 = TlvElement(byteArrayOf(0x83.toByte()), vehicleId)
        val a2 = TlvElement(byteArrayOf(0x84.toByte()), ex)
        val a3 = TlvElement(byteArrayOf(0x81.toByte()), epk)
        val a4 = TlvElement(byteArrayOf(0x55.toByte()), vehicleData)

        // The signed content re-encodes the handshake values as TLVs 83, 84, 81 and 55 in that
        // order; the host signing key is read from a raw resource and the `!!` throws if the read
        // returns null.
        val enninfo = a1.encode()+a2.encode()+a3.encode()+a4.encode();
        var com = AppUtil.getAppContext()
        var mHostSigningKey = CertificateHelper.decodePkcs8PrivateKey(RawResourceUtil.readRawResource(R.raw.digital_key_private_key, com)!!)

        val signData = CertificateHelper.signEcdsaRaw(HashUtil.digest(enninfo), mHostSigningKey)

            var signTlv = TlvElement(byteArrayOf(0x9E.toByte()), signData)
        val byteArray = signTlv.encode()
        // Padding to a multiple of 16 lets AES-CBC with a zero IV run on the encoded 9E signature
        // TLV.
        var to16Bytes = ByteUtils.padTo16Bytes(byteArray);

        val bytes = AesUtils.aesCbcEncryptZeroIv(to16Bytes, ka2)
        val sBytes = AesUtils.computeAesCmac(bytes,ka1);

        val response =
            byteArrayOf(0x90.toByte(), 0x00)
        // Output is the ciphertext, the first 8 bytes of its CMAC under ka1, then 90 00.
        return bytes+sBytes.copyOfRange(0,8)+response
    }

    /**
     * Returns an empty array when no row matches; otherwise passes the key id, the hex session id
     * and the stored private key bytes to EciesDecryptor and hex-decodes its string result.
     */
    override suspend fun decryptData(digitalKeyId: ByteArray,sessionid : ByteArray): ByteArray?{
        val digitalKeyIdHex = ByteUtils.toHex(digitalKeyId)
        val item = findCertByKeyId(digitalKeyIdHex)
        if (item == null) {
            return byteArrayOf()
        }
        Logger2.debug("TorderenDigitalKeyRepoDbImpl","signData: dkID: ${item.digitalKeyId}")
        var pk  =ByteUtils.hexToBytes(item.privateKey);
        return  ByteUtils.hexToBytes(EciesDecryptor.decrypt(digitalKeyId,ByteUtils.toHex(sessionid),pk));
    }
    /**
     * Signs rather than encrypts: hashes inputData and makes a raw ECDSA signature with the row's
     * PKCS#8 private key. It returns an empty array when no row matches.
     */
    override suspend fun encryptData(
        digitalKeyId: ByteArray,
        inputData: ByteArray
    ): ByteArray?{
        Logger2.debug("TorderenDigitalKeyRepoDbImpl","signData digitalKeyId: ${ByteUtils.toHex(digitalKeyId)}")
        val digitalKeyIdHex = ByteUtils.toHex(digitalKeyId)
        val item = findCertByKeyId(digitalKeyIdHex)
        if (item == null) {
            return byteArrayOf()
        }
        Logger2.debug("TorderenDigitalKeyRepoDbImpl","signData: dkID: ${item.digitalKeyId}")
        var prikey = ByteUtils.hexToBytes(item.privateKey);
        val result = CertificateHelper.signEcdsaRaw(HashUtil.digest(inputData),CertificateHelper.decodePkcs8PrivateKey(prikey));
        Logger2.debug("TorderenDigitalKeyRepoDbImpl","signData result : ${ByteUtils.toHex(result)}")
        return result
    }
    /**
     * Scans every stored row each call and returns the first whose hex id equals keyId.
     */
    suspend fun findCertByKeyId(keyId: String?): TorderenDkCertbean? {
        return digitalKeyCertDao?.getAllCerts()?.find { it.digitalKeyId == keyId }
    }

    /**
     * Returns an empty array when no row matches; the only caller discards the result.
     */
    private fun loadKPersistent(digitalKeyId: String?): ByteArray {
            var res = digitalKeyCertDao?.getAllCerts()?.find { it.digitalKeyId == digitalKeyId }
            if (res != null) {
                Logger2.debug("TorderenDigitalKeyRepoDbImpl","getLastKeyPersistent")
                return ByteUtils.hexToBytes(res.kPersistent)
            }
            return byteArrayOf()
    }

    /**
     * Reads shared preferences only when the key is not yet in memory, so after the first
     * successful load the map is the source for that key. A missing entry only logs a warning,
     * which makes readFileSlice return empty and a write start from an empty array; any exception,
     * such as bad hex, is logged and swallowed.
     */
    private fun loadMailBox(digitalKeyId: ByteArray?) {
        val digitalKeyIdHex = ByteUtils.toHex(digitalKeyId)
        try {
            // Check if we already have the mailbox in memory
            if (mailboxes[digitalKeyIdHex] != null) return

            // Load mailbox from shared preferences if not in memory
            val mailBoxData = SharedPreferenceUtils.getString(
                context,
                "torderen_mailbox_store",
                digitalKeyIdHex,
                null
            )

            if (mailBoxData != null) {
                // Store the loaded mailbox back in memory
                mailboxes[digitalKeyIdHex] = ByteUtils.hexToBytes(mailBoxData)
            } else {
                Logger2.warn("TorderenDigitalKeyRepoDbImpl","Mailbox not found for key: ${ByteUtils.toHex(digitalKeyId)}...")
            }

        } catch (error: Exception) {

            Logger2.error("TorderenDigitalKeyRepoDbImpl","loadMailBox Exception:$error ")

        }
    }
}
