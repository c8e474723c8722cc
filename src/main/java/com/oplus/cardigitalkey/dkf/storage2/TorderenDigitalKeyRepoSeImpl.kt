/*
 * Maps each TorderenDigitalKeyRepo operation onto the secure element. Key creation and storage
 * fill a KeyInfo and hand it to an OMA task that runs on a fresh Torderen SCP03 executor. The
 * state-flag methods follow a fixed order: look up the key in DigitalKeyManager, change its
 * oemData, save it locally, then write the same oemData to the element. If the element write
 * fails, the local copy already holds the new value. The APDU pass-through methods share one
 * lazily created CarKeySeService, and sendSecureApdu deinitializes it after every call.
 */
package com.oplus.cardigitalkey.dkf.storage2

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.jalrovik.utils.Base64
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeySeService
import com.oplus.cardigitalkey.torderen.data.KeyInfo
import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.toApduResponse
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.HashUtil
import com.oplus.cardigitalkey.utils.Logger
import com.oplus.cardigitalkey.utils.TlvTags
import app.carkey.crypto.CertificateHelper
import crypto.ecies.EciesDecryptor
import oma.CreateDkTask
import oma.DecryptEciesTask
import oma.EnableDkTask
import oma.RkeOmaTask
import oma.SetOemDataOmaTask
import oma.SignOmaTask
import oma.StoreDkOmaTask
import oma.TransparentOmaTask
import app.carkey.provider.Scp03Executors
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.PrivateKey

/**
 * TORDEREN 仓库实现
 */
class TorderenDigitalKeyRepoSeImpl(context: Context) : TorderenDigitalKeyRepo {

    /**
     * Created on first use by any APDU method and then reused by all of them. Its initialization
     * state can change between calls, because sendSecureApdu and sendEncryptedApdu call deInit on
     * it.
     */
    val seService: CarKeySeService by lazy {
        CarKeySeService.getInstance(AppUtil.getAppContext(), null, TlvTags.DEFAULT_AID, true)
    }

    /**
     * Fills a KeyInfo with the fixed cert name and an OEM id derived from the key id, then has
     * CreateDkTask create the key in the element. The returned bytes are wrapped as a tag-7F22 TLV
     * and Base64-encoded. An empty string is returned instead of an exception when the task yields
     * null.
     */
    override suspend fun generateCsr(
        digitalKeyId: ByteArray,
        sessionId: ByteArray,
        keyName: String,
        vehicleId: ByteArray,
        keyType: Int,
        keyPair: KeyPair
    ): String {
        val keyInfo = KeyInfo().apply {
            this.digitalKeyId = digitalKeyId
            this.sessionId = sessionId
            this.keyType = keyType
            this.certName = "OPLUS TORDEREN DK".toByteArray()
            this.keyName = keyName.toByteArray()
            this.vehicleOemId = DigitalKeyUtil.getVehicleOemId(digitalKeyId)
            this.vehicleId = vehicleId
        }

        val csrBytes = CreateDkTask(AppUtil.getAppContext(), keyInfo, Scp03Executors.createTorderenExecutor()).createDk()
        // Wrapping means encode() emits tag, length and value, so the Base64 result carries the
        // full TLV rather than the bare CSR bytes.
        val csr = csrBytes?.let { TlvElement(TlvTags.tag7F22, it) }
        Logger.debug(
            "TorderenDigitalKeyRepoSeImpl",
            "createDigitalKey csr: " + ByteUtils.toHex(csr?.encode()) + " ")
        if (csr == null) {
            return ""
        }
        return Base64.encode(csr.encode())
    }

    /**
     * Stores an owner key with keyType 1 and keyStatus 2. Validity dates come from the owner
     * certificate, and the vehicle key field holds the EC point of the vehicle certificate's
     * public key. Both certificates are parsed before anything is stored, so a parse exception
     * leaves the element untouched.
     */
    override suspend fun personalizeKey(
        digitalKeyId: ByteArray,
        intermediateCertificate: ByteArray,
        vehicleCertificate: ByteArray,
        ownerCertificate: ByteArray,
        keyName: ByteArray,
        vehiclePk: PrivateKey,
        vehicleId: ByteArray,
        keyAccess: ByteArray
    ): Boolean {
        // 解析证书
        val vehicleCert = CertificateHelper.parseCertificate(vehicleCertificate)
        val ownerCert = CertificateHelper.parseCertificate(ownerCertificate)
        // An empty access value is replaced by a fixed default of four 0xFF bytes. A non-empty
        // value is stored as given.
        val access = if (keyAccess.isEmpty()) {
            ByteUtils.hexToBytes("FFFFFFFF")
        } else {
            keyAccess
        }

        val keyInfo = KeyInfo().apply {
            this.vehicleOemId = DigitalKeyUtil.getVehicleOemId(digitalKeyId)
            this.digitalKeyId = digitalKeyId
            this.ownerCert = ownerCertificate
            this.keyType = 1
            this.keyName = keyName
            this.keyStatus = 2
            this.vehicleOemId = DigitalKeyUtil.getVehicleOemId(digitalKeyId)
            this.keyAccess = access
            this.keyType = 1
            this.notBefore = DigitalKeyUtil.formatDate(ownerCert.notBefore)
            this.notAfter = DigitalKeyUtil.formatDate(ownerCert.notAfter)
            this.vehicleId = vehicleId
            this.vehiclePk = CertificateHelper.extractEcPoint(vehicleCert.publicKey)
        }

        return StoreDkOmaTask(AppUtil.getAppContext(), keyInfo, Scp03Executors.createTorderenExecutor()).storeDk()
    }

    /**
     * Stores a friend key with keyType 2 and keyStatus 3, dated from the friend certificate.
     * Unlike personalizeKey, keyAccess is stored as passed even when empty.
     */
    override suspend fun verifyVehicleCert(
        digitalKeyId: ByteArray,
        intermediateCertificate: ByteArray,
        friendCertificate: ByteArray,
        vehicleCertificate: ByteArray,
        keyName: ByteArray,
        vehicleId: ByteArray,
        keyAccess: ByteArray
    ): Boolean {
        val vehicleCert = CertificateHelper.parseCertificate(vehicleCertificate)
        val friendX509Cert = CertificateHelper.parseCertificate(friendCertificate)

        val keyInfo = KeyInfo().apply {
            this.digitalKeyId = digitalKeyId
            this.friendCert = friendCertificate
            this.intermediateCert = intermediateCertificate
            this.keyType = 2
            this.keyName = keyName
            this.keyStatus = 3
            this.vehicleOemId = DigitalKeyUtil.getVehicleOemId(digitalKeyId)
            this.keyAccess = keyAccess
            this.notBefore = DigitalKeyUtil.formatDate(friendX509Cert.notBefore)
            this.notAfter = DigitalKeyUtil.formatDate(friendX509Cert.notAfter)
            this.vehicleId = vehicleId
            this.vehiclePk = CertificateHelper.extractEcPoint(vehicleCert.publicKey)
        }

        return StoreDkOmaTask(AppUtil.getAppContext(), keyInfo, Scp03Executors.createTorderenExecutor()).storeDk()
    }

    /**
     * Unlike the sibling flag methods, an unknown key id throws ApiException(20100) here instead
     * of returning false. The oemData update uses arguments 4 and 0.
     */
    override suspend fun checkCardState(digitalKeyId: ByteArray): Boolean {
        val keyInfo = DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(digitalKeyId)
        if (keyInfo == null) {
            Logger.error("TorderenDigitalKeyRepoSeImpl", "keyId is wrong,not exist!")
            throw ApiException(20100)
        }
        keyInfo.oemData = DigitalKeyUtil.updateOemData(4, 0, keyInfo.oemData)

        // Saving happens before the element write, so a failed setOemData still leaves the changed
        // oemData in local storage.
        DigitalKeyManager.getInstance(AppUtil.getAppContext()).saveDigitalKeyData(listOf(keyInfo))

        // keyInfo.oemData is kept as a hex string; it is decoded to bytes only for the element
        // command.
        return SetOemDataOmaTask(AppUtil.getAppContext(), digitalKeyId, ByteUtils.hexToBytes(keyInfo.oemData), Scp03Executors.createTorderenExecutor()).setOemData()
    }

    override suspend fun verifyResponse(digitalKeyId: ByteArray): Boolean {
        val keyInfo = DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(digitalKeyId)
        if (keyInfo == null) {
            Logger.error("TorderenDigitalKeyRepoSeImpl", "keyId is wrong,not exist!")
            return false
        }
        // Same field as checkCardState but with value 1. An unknown key returns false.
        keyInfo.oemData = DigitalKeyUtil.updateOemData(4, 1, keyInfo.oemData)

        DigitalKeyManager.getInstance(AppUtil.getAppContext()).saveDigitalKeyData(listOf(keyInfo))

        return SetOemDataOmaTask(AppUtil.getAppContext(), digitalKeyId, ByteUtils.hexToBytes(keyInfo.oemData), Scp03Executors.createTorderenExecutor()).setOemData()
    }

    override suspend fun verifyStatus(digitalKeyId: ByteArray): Boolean {
        // verifyStatus and verifyMac differ only in the boolean given to EnableDkTask: true here,
        // false in verifyMac.
        return EnableDkTask(AppUtil.getAppContext(), digitalKeyId, true).enableDk()
    }

    override suspend fun verifyMac(digitalKeyId: ByteArray): Boolean {
        return EnableDkTask(AppUtil.getAppContext(), digitalKeyId, false).enableDk()
    }

    override suspend fun verifyAuth(digitalKeyId: ByteArray): Boolean {
        // Removes the key from DigitalKeyManager and reports true whatever the removal did.
        DigitalKeyManager.getInstance(AppUtil.getAppContext()).deleteKey(digitalKeyId)
        return true
    }

    override suspend fun buildKeyInfo(
        digitalKeyId: ByteArray,
        data: ByteArray,
        extraData: ByteArray
    ): RkeOmaTask.RkeResult? {
        // A null result from RkeOmaTask is passed straight to the caller.
        return RkeOmaTask(AppUtil.getAppContext(), digitalKeyId, data, extraData).executeRke()
    }

    override fun readFileSlice(keyId: ByteArray, offset: Int, length: Int): ByteArray {
        return ByteArray(0)
    }

    override suspend fun sendRawApdu(apdu: Apdu, digitalKeyId: ByteArray?): ByteArray {
        // The key id plays no part. A null transmit result becomes an empty array.
        return TransparentOmaTask(seService, apdu.toBytes()).transmitApdu() ?: ByteArray(0)
    }

    override fun verifySignature(keyId: ByteArray, keyIndex: Int, data: ByteArray): Boolean {
        return false
    }

    override suspend fun isLocked(digitalKeyId: ByteArray): Boolean {
        val keyInfo = DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(digitalKeyId)
        if (keyInfo == null) {
            Logger.error("TorderenDigitalKeyRepoSeImpl", "keyId is wrong,not exist!")
            return false
        }
        // isLocked and validateKey both use the same three-step update with first argument 1:
        // isLocked writes 0, validateKey writes 1.
        keyInfo.oemData = DigitalKeyUtil.updateOemData(1, 0, keyInfo.oemData)

        DigitalKeyManager.getInstance(AppUtil.getAppContext()).saveDigitalKeyData(listOf(keyInfo))

        return SetOemDataOmaTask(AppUtil.getAppContext(), digitalKeyId, ByteUtils.hexToBytes(keyInfo.oemData), Scp03Executors.createTorderenExecutor()).setOemData()
    }

    override suspend fun validateKey(digitalKeyId: ByteArray): Boolean {
        val keyInfo = DigitalKeyManager.getInstance(AppUtil.getAppContext()).findKeyById(digitalKeyId)
        if (keyInfo == null) {
            Logger.error("TorderenDigitalKeyRepoSeImpl", "keyId is wrong,not exist!")
            return false
        }
        keyInfo.oemData = DigitalKeyUtil.updateOemData(1, 1, keyInfo.oemData)

        DigitalKeyManager.getInstance(AppUtil.getAppContext()).saveDigitalKeyData(listOf(keyInfo))

        return SetOemDataOmaTask(AppUtil.getAppContext(), digitalKeyId, ByteUtils.hexToBytes(keyInfo.oemData), Scp03Executors.createTorderenExecutor()).setOemData()
    }

    override suspend fun encryptData(digitalKeyId: ByteArray, data: ByteArray): ByteArray {
        // The data is hashed first, and the element signs only the digest. The method returns that
        // signature, or an empty array when signing yields null.
        val digest = HashUtil.digest(data)
        val signature = SignOmaTask.getInstance(AppUtil.getAppContext(), digitalKeyId, digest).sign()
        Logger.debug("TorderenDigitalKeyRepoSeImpl", "signData: " + ByteUtils.toHex(signature))
        return signature ?: ByteArray(0)
    }

    override suspend fun decryptData(digitalKeyId: ByteArray, ciphertext: ByteArray): ByteArray {
        // The salt is the key id padded by EciesDecryptor. Together with the library's KDF label
        // and the ciphertext, it is handed to the element for ECIES decryption. A null result
        // becomes an empty array.
        val salt = EciesDecryptor.padKeyId(digitalKeyId)
        return DecryptEciesTask(
            AppUtil.getAppContext(),
            digitalKeyId,
            salt,
            EciesDecryptor.getKdfLabel(),
            ciphertext,
            Scp03Executors.createTorderenExecutor()
        ).decryptEcies() ?: ByteArray(0)
    }


    override suspend fun sendManagedApdu(apdu: Apdu, digitalKeyId: ByteArray?): ByteArray {
        return TransparentOmaTask(seService, apdu.toBytes()).transmitApdu() ?: ByteArray(0)
    }

    override suspend fun sendSecureApdu(apdu: Apdu, digitalKeyId: ByteArray?): ByteArray {
        // The response is captured before deInit, so closing the service cannot discard it. The
        // next call must initialize the service again.
        val response = TransparentOmaTask(seService, apdu.toBytes()).transmitApdu() ?: ByteArray(0)
        seService.deInit()
        return response
    }

    override suspend fun sendEncryptedApdu(apdu: Apdu, digitalKeyId: ByteArray?): ByteArray {
        // An uninitialized service is only logged and deinitialized; the channel is still opened
        // afterwards. The returned bytes are the select response of the default AID channel.
        if (!seService.isInitialized) {
            Logger.error("TorderenDigitalKeyRepoSeImpl", "Init OMA Failed")
            seService.deInit()
        }
        seService.openChannel(TlvTags.DEFAULT_AID, false)
        return seService.currentChannel?.selectResponse ?: ByteArray(0)
    }

    override suspend fun sendApdu(apdu: Apdu, digitalKeyId: ByteArray?): ByteArray {
        // Sends a fixed command, then keeps issuing GET RESPONSE (INS C0, Le 0) to collect the
        // reply in chunks. A null transmit result makes rsp null, which ends the loop.
        var rsp = TransparentOmaTask(seService, ByteUtils.hexToBytes("80840000027f4200")).transmitApdu()?.toApduResponse()
        val nextRsp = Apdu.newBuilder()
            .setCla(TlvTags.DEFAULT_CLA)
            .setIns(0xC0.toByte())
            .setP1P2(0, 0)
            .setLe(0)
            .build()
        return ByteArrayOutputStream().use { os ->
            // SW1 为 0x61 时表示还有剩余数据，继续发送 GET RESPONSE 读取
            while (rsp?.sw1 == 0x61.toByte()) {
                // Each chunk is written before the next is fetched, so the output keeps the card's
                // order. For example, a first reply of 200 bytes with SW1 0x61 and a second of 50
                // bytes with 90 00 return 250 bytes.
                rsp?.data?.let { os.write(it) }
                rsp = TransparentOmaTask(seService, nextRsp.toBytes()).transmitApdu()?.toApduResponse()
            }
            // The final response's data is appended after the loop. If that response is null,
            // nothing is added.
            rsp?.data?.let { os.write(it) }
            os.toByteArray()
        }
    }

    companion object {
        @Volatile
        private var instance: TorderenDigitalKeyRepoSeImpl? = null

        fun getInstance(context: Context): TorderenDigitalKeyRepoSeImpl {
            return instance ?: synchronized(this) {
                instance ?: TorderenDigitalKeyRepoSeImpl(context).also { instance = it }
            }
        }
    }
}
