/*
 * Creates the owner's digital key for a car the phone has just paired with, in one suspend run of
 * doExecute. It refuses a car that already has a key here, then fetches and stores the OEM CA
 * certificate. The applet (digitalKeyRepo) makes a key id and CSR, and the cloud signs it; the
 * owner certificate is checked against the CA and the applet verifies the vehicle certificate. The
 * decrypted BLE data is written to the SE as OEM data, trackKey reports the key to the cloud, and
 * the key is saved locally before the BLE scan starts. Any exception after the key id is made
 * calls deleteKey for that id and is rethrown; the CA certificate saved before the try block is
 * not part of that cleanup.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import app.carkey.crypto.CertificateHelper
import app.carkey.provider.Scp03Executors
import com.google.gson.Gson
import com.jalrovik.utils.AppUtil
import com.jalrovik.utils.Base64
import com.oplus.cardigitalkey.TorderenDigitalKeyService
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.key.toDigitalKeyData
import com.oplus.cardigitalkey.dkf.storage2.OperateType
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepo
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.dkf.task.net.torderen.TorderenCloudRepositroy
import com.oplus.cardigitalkey.dkf.task.net.torderen.TorderenCloudRepositroyImpl
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.CsrResponse
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.data.KeyType
import com.oplus.cardigitalkey.torderen.data.VehicleSupportType
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.HashUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import kotlinx.coroutines.CoroutineScope
import oma.SetOemDataOmaTask
import org.torderen.android.digitalkey.DigitalKeyData
import org.torderen.android.digitalkey.ResultCallback
import java.security.KeyPairGenerator
import java.util.Locale

/**
 * 车主创建数字钥匙：the owner's app has paired with the car (sessionId) and asks for the owner key.
 * The applet makes the key and its CSR, the cloud signs it (op-sign) and hands back the car's BLE
 * data, the SE checks the certificates and takes the OEM data, the key is tracked in the cloud and
 * stored here; the result is the new key.
 */
internal class CreateDigitalKeyTask(
    private val friendlyName: String,
    private val vehicleOemId: ByteArray,
    private val vehicleId: ByteArray,
    private val sessionId: String,
    private val brandId: String,
    private val authedModel: String,
    private val wirelessCapabilities: ArrayList<String>,
    private val thirdPartyPackageName: String?,
    callback: ResultCallback<DigitalKeyData>
) : AbstractTORDERENCallbackTask<DigitalKeyData>(callback) {

    /**
     * Built on first use, which is generateCsr in doExecute, with the application context and the
     * APPLET operate type; every applet call below (CSR, cert check, decrypt, sign) goes through
     * this one instance.
     */
    private val digitalKeyRepo: TorderenDigitalKeyRepo by lazy {
        TorderenDigitalKeyRepoFactory.createRepo(AppUtil.getAppContext(), OperateType.APPLET)
    }

    /**
     * A singleton object used directly, so all tasks share the same cloud repository.
     */
    private val digitalKeyCloudRepo = TorderenCloudRepositroyImpl

    override suspend fun doExecute(context: Context, scope: CoroutineScope, callInfo: CallInfo): DigitalKeyData {
        // Reused as the log text, the key of the saved CA certificate, a field of the sign request
        // and the bean's vehicleOemId.
        val oemIdHex = ByteUtils.toHex(vehicleOemId)
        Logger2.debug(TAG, "create: $friendlyName, oem $oemIdHex, vehicle ${ByteUtils.toHex(vehicleId)}, $brandId")
        // A car that already has a key on this phone gets no second one.
        if (DigitalKeyManager.getInstance(context).findKeyByVehicleIdIgnoreCase(vehicleId) != null) {
            // Thrown before any key id exists, so nothing needs deleting and the catch below is
            // not reached.
            throw ApiException(-1, "vehicle already has a key")
        }
        // As in ConfirmDigitalKeySharingTask, only logged: the check also answers false for an applet with no newer version.
        Logger2.info(TAG, "update or install result: ${TorderenDigitalKeyService.checkAndInstallTorderenDka()}")
        // The OEM's CA certificate checks the owner certificate the cloud signs below.
        val oemCaCert = digitalKeyCloudRepo.getVehicleOemCert(vehicleOemId, 21, brandId)
            ?: throw ApiException(20012, "no vehicle OEM CA certificate")
        // Stored under the OEM id in hex together with brandId, before the try block, so it stays
        // saved even when key creation fails later.
        DigitalKeyManager.getInstance(context).saveOemCaCert(oemIdHex, oemCaCert, brandId)

        // Made outside the try so the catch can always name the key to delete.
        val digitalKeyId = DigitalKeyUtil.generateOwnerKeyId(vehicleOemId)
        try {
            // sessionId is a hex string, decoded to bytes here; a fresh EC key pair is generated
            // on every call.
            val csr = digitalKeyRepo.generateCsr(
                digitalKeyId,
                ByteUtils.hexToBytes(sessionId),
                friendlyName,
                vehicleId,
                1,
                KeyPairGenerator.getInstance("EC").genKeyPair()
            )
            // An empty CSR becomes error 30003, which the catch turns into a deleted key and a
            // rethrow.
            if (csr.isEmpty()) throw ApiException(30003)
            val userId = AccountManager.getInstance().userId
            // Null when AccountManager has no user id; otherwise the hash of its bytes is sent to
            // the cloud as hex.
            val userIdHash = userId?.let { HashUtil.digest(it.toByteArray()) }
            val response = digitalKeyCloudRepo.sign(
                context, sessionId, ByteUtils.toHex(userIdHash), csr, oemIdHex, brandId
            ) ?: throw ApiException(20012, "sign response is null")

            // Decoded once and reused for the CA check, the certificate extension and the key's
            // validity dates.
            val ownerCert = CertificateHelper.decodeCertificate(Base64.decode(response.ownerDkCert))
            // The owner certificate must chain to the OEM CA fetched above before the applet is
            // shown any certificate.
            if (!CertificateHelper.verifyWithCaCertificate(CertificateHelper.decodeCertificate(oemCaCert), ownerCert)) {
                throw ApiException(20000, "owner certificate not issued by the OEM CA")
            }
            // The applet receives the raw Base64-decoded owner and vehicle certificates, the
            // friendly name as UTF-8 bytes and the extension read from the owner certificate.
            digitalKeyRepo.verifyVehicleCert(
                digitalKeyId,
                byteArrayOf(),
                Base64.decode(response.ownerDkCert),
                Base64.decode(response.vehicleCert),
                friendlyName.toByteArray(),
                vehicleId,
                DigitalKeyUtil.getCertExtension(ownerCert.encoded, "")
            )
            // Built from the BLE fields the cloud returned, which only the applet can decrypt.
            val oemData = generateOemData(digitalKeyId, response, userId)
            // Writes the OEM data into the SE through an SCP03 executor; it has to run before the
            // key is saved and the scan starts.
            SetOemDataOmaTask(AppUtil.getAppContext(), digitalKeyId, oemData, Scp03Executors.createTorderenExecutor()).setOemData()

            // The this@CreateDigitalKeyTask qualifiers are needed because the bean has properties
            // named friendlyName, vehicleId and brandId, which would otherwise shadow the task's
            // own values inside apply.
            val bean = TorderenDkDatabean().apply {
                keyId = ByteUtils.toHex(digitalKeyId)
                keyType = 1
                status = 2
                friendlyName = this@CreateDigitalKeyTask.friendlyName
                startDate = DigitalKeyUtil.toKeyDateString(ownerCert.notBefore)
                endDate = DigitalKeyUtil.toKeyDateString(ownerCert.notAfter)
                vehicleId = ByteUtils.toHex(this@CreateDigitalKeyTask.vehicleId)
                vehicleOemId = oemIdHex
                brandId = this@CreateDigitalKeyTask.brandId
                vehicleModel = authedModel
                // The local val oemData shadows the bean property inside apply, so this. is needed
                // to assign the bean's field; the right side is the local byte array.
                this.oemData = ByteUtils.toHex(oemData)
            }
            // Runs before the local save because it fills imageUrl, vehicleProfile and
            // vehicleProprietaryData into the bean, so the saved copy carries them.
            trackKey(digitalKeyId, bean, ownerCert.notBefore, ownerCert.notAfter)
            DigitalKeyManager.getInstance(context).saveDigitalKeyData(listOf(bean))
            // The scan starts only once the key is stored, since it is given the new key id.
            TORDERENBleConnectorManager.startScan(context, digitalKeyId)
            return bean.toDigitalKeyData()
        } catch (e: Exception) {
            // Nothing of a half-made key stays on this phone.
            DigitalKeyManager.getInstance(context).deleteKey(digitalKeyId)
            // Rethrowing keeps the original exception, so an ApiException's code reaches the
            // callback unchanged.
            throw e
        }
    }

    /** The car's BLE address or IRK and its advertisement key, decrypted by the applet. */
    private suspend fun generateOemData(digitalKeyId: ByteArray, response: CsrResponse, userId: String?): ByteArray {
        // The applet decrypts the address, and the hex of the result decides through isBleAddress
        // whether the car uses a fixed MAC.
        val address = ByteUtils.toHex(digitalKeyRepo.decryptData(digitalKeyId, ByteUtils.hexToBytes(response.bleAddress)))
        val usesMac = DigitalKeyUtil.isBleAddress(address)
        // With a MAC, the address bytes themselves are the BLE data; otherwise the IRK is
        // decrypted instead, and only in that case.
        val bleData = if (usesMac) {
            ByteUtils.hexToBytes(address)
        } else {
            digitalKeyRepo.decryptData(digitalKeyId, ByteUtils.hexToBytes(response.bleIrk))
        }
        val broadcastKey = digitalKeyRepo.decryptData(digitalKeyId, ByteUtils.hexToBytes(response.bleBroadcastKey))
        return DigitalKeyUtil.buildOemData(1, userId, broadcastKey, usesMac, bleData, false)
    }

    /** Tells the cloud of the new owner key, signed by the key itself, and keeps its profile. */
    private suspend fun trackKey(digitalKeyId: ByteArray, bean: TorderenDkDatabean, notBefore: java.util.Date, notAfter: java.util.Date) {
        // Builds tag73 { tag52 empty, tag53 friendly name, tag89 key id } followed by tag9D with
        // the session id bytes; TlvTags.run lets the tags be named without a prefix.
        val data = TlvTags.run {
            TlvElement(
                tag73,
                TlvElement(tag52, byteArrayOf()).encode() +
                        TlvElement(tag53, friendlyName.toByteArray()).encode() +
                        TlvElement(tag89, digitalKeyId).encode()
            ).encode() + TlvElement(tag9D, ByteUtils.hexToBytes(sessionId)).encode()
        }
        // The key itself produces the signature over data; a null result makes the !! below throw
        // NullPointerException, which doExecute's catch handles like any other failure.
        val signature = digitalKeyRepo.encryptData(digitalKeyId, data)
        // The attestation is the same TLV bytes with a tag9E element holding the signature
        // appended, all in Base64.
        val attestation = Base64.encode(data + TlvElement(TlvTags.tag9E, signature!!).encode())
        // The key id is upper-cased with Locale.ROOT so the device locale cannot change the hex
        // letters. A null response fails the task with -1.
        val response = digitalKeyCloudRepo.trackKey(
            ByteUtils.toHex(digitalKeyId).uppercase(Locale.ROOT),
            KeyType.OWNER,
            attestation,
            bean.vehicleOemId,
            bean.vehicleId,
            wirelessCapabilities = VehicleSupportType.resolveType(wirelessCapabilities),
            friendlyName = friendlyName,
            validityTime = TorderenCloudRepositroy.ValidityTime(
                DigitalKeyUtil.toCertDateString(notBefore), DigitalKeyUtil.toCertDateString(notAfter)
            ),
            // The owner's key may control the car from the cloud.
            isActiveControl = 1,
            carPlusModelPicLink = DigitalKeyUtil.getVehicleIconUrl(brandId, bean.imageUrl, authedModel),
            brandId,
            thirdPartyPackageName
        ) ?: throw ApiException(-1, "track key failed")
        // imageUrl is replaced only when the profile carries a non-empty cardImgResId; before this
        // it is the bean's own value, which was passed to getVehicleIconUrl above.
        response.vehicleProfile?.cardImgResId?.takeIf { it.isNotEmpty() }?.let { bean.imageUrl = it }
        // When the response has no profile, Gson writes the string "null".
        bean.vehicleProfile = Gson().toJson(response.vehicleProfile)
        bean.vehicleProprietaryData = response.vehicleProprietaryData ?: ""
    }

    private companion object {
        const val TAG = "CreateDigitalKeyTask"
    }
}
