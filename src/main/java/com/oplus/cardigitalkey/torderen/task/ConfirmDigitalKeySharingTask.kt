/*
 * Accepts a shared car digital key. It first checks the vehicle model with the cloud and fetches
 * the OEM CA certificate. Then it creates a key ID and CSR, has the cloud sign it, verifies the
 * returned certificates and writes OEM data. Finally it registers the key with the cloud, saves it
 * locally and starts BLE binding. shouldRun fills vehicleOemId and vehicleOemCaCert; doExecute
 * fills digitalKeyId, vehicleId, the date strings and sharedCsrResponse; cleanup reads all of
 * these, so the three must run in that order. digitalKeyBean is built up across all three steps,
 * and it is the object that is saved and returned through the callback.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.jalrovik.utils.Base64
import com.google.gson.Gson
import com.oplus.cardigitalkey.TorderenDigitalKeyService
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.key.toDigitalKeyData
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepo
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.dkf.storage2.OperateType
import com.oplus.cardigitalkey.dkf.task.net.torderen.TorderenCloudRepositroy
import com.oplus.cardigitalkey.dkf.task.net.torderen.TorderenCloudRepositroyImpl
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.SharedCsrResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.ValidAbilityResponse
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.data.KeyType
import com.oplus.cardigitalkey.torderen.data.VehicleSupportType
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.CarLinkManager
import com.oplus.cardigitalkey.utils.HashUtil
import com.oplus.cardigitalkey.utils.Logger
import app.carkey.crypto.CertificateHelper
import app.carkey.provider.Scp03Executors
import app.report.DigitalKeyStatistics
import com.oplus.cardigitalkey.utils.TlvTags
import oma.SetOemDataOmaTask
import org.torderen.android.digitalkey.DigitalKeyData
import org.torderen.android.digitalkey.ResultCallback
import java.security.cert.X509Certificate
import java.security.KeyPairGenerator
import java.util.Locale

/**
 * ConfirmDigitalKeySharingTask
 *
 * @constructor
 * @param friendlyName new digital key nick name
 * @param friendSessionId session Id of the digital key user
 * @param shareId share Id from shared key service provider
 * @param brandId brand id
 * @param wirelessCapabilities wireless capabilities
 * @param authModel auth Model
 * @param ownerId ownerId
 * @param callback callback
 */
internal class ConfirmDigitalKeySharingTask(
    private val friendlyName: String,
    private val friendSessionId: String,
    private val shareId: String,
    private val brandId: String,
    private val wirelessCapabilities: ArrayList<String>,
    private val authModel: String,
    private val ownerId: String?,
    private val callback: ResultCallback<DigitalKeyData>,
) : AbstractTORDERENTask() {

    /**
     * Created lazily on first use with OperateType.APPLET. It generates the CSR, verifies the
     * certificate chain and encrypts or decrypts data under digitalKeyId.
     */
    private val digitalKeyRepo: TorderenDigitalKeyRepo by lazy {
        TorderenDigitalKeyRepoFactory.createRepo(AppUtil.getAppContext(), OperateType.APPLET)
    }

    /**
     * The lazy block only returns the TorderenCloudRepositroyImpl object itself. Every cloud call
     * in this task goes through it.
     */
    private val digitalKeyCloudRepo: TorderenCloudRepositroyImpl by lazy {
        TorderenCloudRepositroyImpl
    }

    /**
     * Resolved from ownerId in shouldRun. It must be a hex string, because doExecute and
     * getOemCaCertFromCloud pass it to hexToBytes.
     */
    lateinit var vehicleOemId: String

    /**
     * Fetched in shouldRun. doExecute verifies the shared certificate against it when the cloud
     * response carries no intermediate certificate.
     */
    lateinit var vehicleOemCaCert: ByteArray

    /**
     * imageUrl is filled by checkAuthModelIsValid, the key fields by doExecute, and the profile
     * fields by cleanup, which then saves the bean.
     */
    private val digitalKeyBean: TorderenDkDatabean = TorderenDkDatabean()

    /**
     * These are assigned in doExecute and read in cleanup and in both catch blocks. Reading one
     * before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var digitalKeyId: ByteArray
    lateinit var vehicleId: ByteArray
    lateinit var startDate: String
    lateinit var endDate: String

    /**
     * Set by signSharedKey in doExecute. generateOemData dereferences it with !!, so that method
     * runs only after a non-null response has been checked.
     */
    private var sharedCsrResponse: SharedCsrResponse? = null

    /**
     * preExecute
     *
     * @param context context
     * @param callInfo call info
     * @return boolean
     */
    override suspend fun shouldRun(context: Context, callInfo: CallInfo): Boolean {

        Logger.debug(TAG, "$friendlyName, $friendSessionId,$shareId, $brandId $ownerId $wirelessCapabilities")

        // A null result from getOemIdByPackage becomes "", so a null or empty OEM id stops the
        // task with error code 20010 before any cloud request.
        vehicleOemId = RusManager.getInstance(AppUtil.getAppContext()).handler.getOemIdByPackage(ownerId) ?: ""
        if (vehicleOemId.isEmpty()) {
            Logger.error(TAG, "vehicleOemId is isEmpty!")
            callback.reportErrorCode(20010)
            return false
        }

        // Only ApiException is turned into an error code here; any other exception propagates to
        // the caller.
        try {
            // add verify for carmodel vehicleOemId
            if (!checkAuthModelIsValid(context)) {
                callback.reportErrorCode(20103)
                return false
            }

            // The install result is only logged, so the flow continues whatever it returns.
            val result = TorderenDigitalKeyService.checkAndInstallTorderenDka()
            Logger.info(TAG, "uopdate or install result: $result")

            // The certificate is stored under the OEM id and brand. An empty array from the cloud
            // fallback makes shouldRun return false.
            vehicleOemCaCert = getOemCaCertFromCloud(vehicleOemId)
            DigitalKeyManager.getInstance(context).saveOemCaCert(
                companyId = vehicleOemId,
                vehicleOemCaCert,
                brandId = brandId
            )
            // success to here return true
            return vehicleOemCaCert.isNotEmpty()
        } catch (e: ApiException) {
            Logger.error(TAG, "preExecute Exception: $e")
            callback.reportErrorCode(e.errorCode)
            return false
        }
    }

    /**
     * Queries the cloud whether the vehicle supports car control.
     * @param context Context
     * @return 1 if supported, else 0
     */
    private suspend fun isSupportCarControl(context: Context): Int {
        var response: ValidAbilityResponse?
        val rusResult = RusManager.getInstance(context).handler.getTorderenAuthType(vehicleOemId, ownerId)
        // The lookup key depends on the RUS auth type. Any value other than the literal
        // "authModel" uses the composite "oemId-brandId" key; for example, OEM "01A2" and brand
        // "B7" give "01A2-B7". Otherwise the OEM id is used alone.
        if (rusResult != "authModel") {
            response = digitalKeyCloudRepo.getValidAbility(
                5,
                "$vehicleOemId-$brandId",
                authModel
            )
        } else {
            response = digitalKeyCloudRepo.getValidAbility(
                5,
                vehicleOemId,
                authModel
            )
        }

        Logger.debug(TAG, "isSupportCarControl: ${response?.support}")
        // A null response counts as unsupported. The 1 or 0 returned here is sent to trackKey as
        // isActiveControl.
        return if (response?.support == true) 1 else 0
    }

    private suspend fun checkAuthModelIsValid(context: Context): Boolean {
        var response: ValidAbilityResponse?
        val rusResult = RusManager.getInstance(context).handler.getTorderenAuthType(vehicleOemId, ownerId)
        // Chooses the key the same way as isSupportCarControl, but passes 8 as the first argument
        // instead of 5.
        if (rusResult != "authModel") {
            response = digitalKeyCloudRepo.getValidAbility(
                8,
                "$vehicleOemId-$brandId",
                authModel
            )
        } else {
            response = digitalKeyCloudRepo.getValidAbility(
                8,
                vehicleOemId,
                authModel
            )
        }

        Logger.debug(TAG, "checkAuthModelIsValid: $response")

        response ?: return false
        // The model picture link is recorded before support is checked, so digitalKeyBean keeps it
        // even when this returns false; cleanup later uses it to build the icon URL.
        digitalKeyBean.imageUrl = response.carPlusModelPicLink
        return response.support
    }

    /**
     * 通过云端接口验证车辆是否已经被添加进系统，如果添加过接下的流程都需要结束
     * @param vin ByteArray
     * @param context Context
     * @return Boolean
     */
    private suspend fun checkoutVehicleIdExisted(vin: ByteArray, context: Context): Boolean {
        // The match against the vehicle id ignores case. With no local key for this vehicle, the
        // check passes and returns false.
        val digitalKey = DigitalKeyManager.getInstance(context).findKeyByVehicleIdIgnoreCase(vin)
        digitalKey ?: return false
        val keyStatusList = digitalKeyCloudRepo.getCarKeyStatus(context)
        // Key ids are compared in upper case with Locale.ROOT. A null status list skips the loop,
        // so only a key that exists both in the cloud and locally aborts here.
        keyStatusList?.forEach { cardKeyStatus ->
            if (cardKeyStatus.keyId.uppercase(Locale.ROOT) == digitalKey.keyId.uppercase(Locale.ROOT)) {
                Logger.error(TAG, "Cloud and local have the digitalKey with same vehicleId!!")
                return true
            }
        }
        // A local key missing from the cloud status list is deleted. The method then reports the
        // vehicle as existing only when that deletion fails.
        return !DigitalKeyManager.getInstance(context).deleteKey(ByteUtils.hexToBytes(digitalKey.keyId))
    }

    /**
     * Removes whatever is stored under digitalKeyId; both failure paths call this.
     */
    private fun deleteCacheData(context: Context) {
        Logger.error(TAG, "deleteCacheData")
        DigitalKeyManager.getInstance(context).deleteKey(digitalKeyId)
    }

    private fun buildSharedKeyTlv(): ByteArray {
        // tag73 wraps an empty tag52, the friendly name bytes under tag53 and the key id under
        // tag89. cleanup appends an encrypted copy of this whole buffer under tag9E.
        val dataTlv = TlvTags.run {
            TlvElement(tag52, byteArrayOf()).encode() +
                    TlvElement(tag53, friendlyName.toByteArray()).encode() +
                    TlvElement(tag89, digitalKeyId).encode()
        }
        val tlv = TlvTags.run {
            // tag9D carries the friend session id, which must be hex for hexToBytes.
            TlvElement(tag73, dataTlv).encode() + TlvElement(tag9D, ByteUtils.hexToBytes(friendSessionId)).encode()
        }

        return tlv
    }

    /**
     * Decrypts the BLE key info of the shared key and builds the OEM data.
     * @param digitalKeyId ByteArray
     * @return ByteArray
     */
    private suspend fun generateOemData(digitalKeyId: ByteArray): ByteArray {
        // Each encrypted field from the sign response is hex-decoded and decrypted by the repo
        // under the new key id.
        val decryptedBleAddress =
            digitalKeyRepo.decryptData(digitalKeyId, ByteUtils.hexToBytes(sharedCsrResponse!!.bleAddress))

        val blueAddress = ByteUtils.toHex(decryptedBleAddress)
        // If the decrypted value, rendered as hex, is recognised as a BLE address, it is used as
        // the BLE data. Otherwise the decrypted IRK is used, and the hasColon flag passed to
        // buildOemData records which case applied.
        val hasColon = DigitalKeyUtil.isBleAddress(blueAddress)
        val bleData = if (hasColon) {
            ByteUtils.hexToBytes(blueAddress)
        } else {
            digitalKeyRepo.decryptData(digitalKeyId, ByteUtils.hexToBytes(sharedCsrResponse!!.bleIrk))
        }
        val userID = AccountManager.getInstance().userId
        val decryptedBroadcastKey =
            digitalKeyRepo.decryptData(digitalKeyId, ByteUtils.hexToBytes(sharedCsrResponse!!.bleBroadcastKey))
        // The account user id and the decrypted broadcast key go into the OEM data. doExecute
        // writes the result and stores it as hex in oemData.
        return DigitalKeyUtil.buildOemData(1, userID, decryptedBroadcastKey, hasColon, bleData, false)
    }

    private fun encodeCertificate(certificate: X509Certificate): ByteArray {
        // Both encode helpers pass an empty second argument. encodeCertBytes applied to the
        // vehicle certificate yields vehicleId.
        return DigitalKeyUtil.getCertExtension(certificate.encoded, "")
    }

    private fun encodeCertBytes(cert: ByteArray): ByteArray {
        return DigitalKeyUtil.getCertExtension(cert, "")
    }

    private suspend fun getOemCaCertFromCloud(vehicleOemId: String): ByteArray {
        Logger.info(TAG, "getOemCaCertFromCloud")
        // The OEM id is sent as bytes together with 21 and the brand. A null reply becomes an
        // empty array, which shouldRun treats as failure.
        val certInfo = digitalKeyCloudRepo.getVehicleOemCert(ByteUtils.hexToBytes(vehicleOemId), 21, brandId)
        return certInfo ?: ByteArray(0)
    }

    override suspend fun doExecute(context: Context, callInfo: CallInfo) {
        try {
            // 第一步：按照指定规则生成数字钥匙ID
            digitalKeyId = DigitalKeyUtil.generateDigitalKeyId(ByteUtils.hexToBytes(vehicleOemId))
            // 第二步：生成需要发送到服务器签名的csr
            val csr = digitalKeyRepo.generateCsr(
                digitalKeyId,
                ByteUtils.hexToBytes(friendSessionId),
                friendlyName,
                ByteArray(0),
                2,
                KeyPairGenerator.getInstance("EC").genKeyPair()
            )
            // An empty CSR cannot be signed, so the task stops with error code 30003.
            if (csr.isEmpty()) {
                Logger.error(TAG, "")
                throw ApiException(30003)
            }
            val userId = AccountManager.getInstance().userId
            // A null user id gives a null hash, and that value is still passed to toHex for the
            // request.
            val userIdHash = userId?.let { HashUtil.digest(it.toByteArray()) }

            sharedCsrResponse = digitalKeyCloudRepo.signSharedKey(
                sessionId = friendSessionId,
                userIdHash = ByteUtils.toHex(userIdHash),
                keyId = shareId,
                csr = csr,
                vehicleOemId = vehicleOemId,
                brandId = brandId,
            )

            // A null sign response stops the task with error code 20012.
            val sharedKeyInfo = sharedCsrResponse ?: run {
                Logger.error(TAG, "sharedCsrResponse is null!")
                throw ApiException(20012)
            }
            val sharedCert = CertificateHelper.decodeCertificate(
                Base64.decode(sharedKeyInfo.sharedDkCert)
            )
            vehicleId = encodeCertBytes(Base64.decode(sharedKeyInfo.vehicleCert))
            // An empty extension means no vehicle id could be read from the vehicle certificate,
            // which gives error code 20000.
            if (vehicleId.isEmpty()) {
                Logger.error(TAG, "vehicleId in verhicle Cert is null")
                throw ApiException(20000)
            }
            // 验证是否已被添加进钥匙管理系统
            if (checkoutVehicleIdExisted(vehicleId, context)) {
                // Error code -1 is reported when this vehicle already holds a key.
                throw ApiException(-1)
            }
            val encodeCert = encodeCertificate(sharedCert)
            // These strings use the certificate date format for trackKey's ValidityTime. The bean
            // gets the key date format from the same certificate later on.
            startDate = DigitalKeyUtil.toCertDateString(sharedCert.notBefore)
            endDate = DigitalKeyUtil.toCertDateString(sharedCert.notAfter)
            val midShareCert = sharedKeyInfo.midShareCert

            // When an intermediate certificate is present, the shared certificate is checked
            // against it and the intermediate is passed to verifyVehicleCert. Otherwise the check
            // uses the OEM CA from shouldRun, and an empty array is passed in its place.
            if (midShareCert != null) {
                val midCaCert = CertificateHelper.decodeCertificate(
                    Base64.decode(midShareCert)
                )
                val isValid = CertificateHelper.verifyWithCaCertificate(
                    midCaCert,
                    sharedCert
                )
                if (!isValid) {
                    Logger.error(TAG, "isValid is false! ")
                    throw ApiException(20000)
                }
                digitalKeyRepo.verifyVehicleCert(
                    digitalKeyId,
                    Base64.decode(sharedKeyInfo.midShareCert),
                    Base64.decode(sharedKeyInfo.sharedDkCert),
                    Base64.decode(sharedKeyInfo.vehicleCert),
                    friendlyName.toByteArray(),
                    vehicleId,
                    encodeCert
                )
            } else {
                val oemCaCert = CertificateHelper.decodeCertificate(vehicleOemCaCert)
                val isValid = CertificateHelper.verifyWithCaCertificate(
                    oemCaCert,
                    sharedCert
                )
                if (!isValid) {
                    Logger.error(TAG, "isValid is false! ")
                    throw ApiException(20000)
                }
                digitalKeyRepo.verifyVehicleCert(
                    digitalKeyId,
                    byteArrayOf(),
                    Base64.decode(sharedKeyInfo.sharedDkCert),
                    Base64.decode(sharedKeyInfo.vehicleCert),
                    friendlyName.toByteArray(),
                    vehicleId,
                    encodeCert
                )
            }
            // The OEM data is written for this key id through an SCP03 executor from
            // createTorderenExecutor.
            val data = generateOemData(digitalKeyId)
            SetOemDataOmaTask(
                AppUtil.getAppContext(),
                digitalKeyId,
                data,
                Scp03Executors.createTorderenExecutor()
            ).setOemData()

            // keyType and status are both set to 2. vehicleOemId is parsed back out of the key id
            // instead of being copied from the field.
            digitalKeyBean.apply {
                keyId = ByteUtils.toHex(digitalKeyId)
                keyType = 2
                status = 2
                friendlyName = this@ConfirmDigitalKeySharingTask.friendlyName
                startDate = DigitalKeyUtil.toKeyDateString(sharedCert.notBefore)
                endDate = DigitalKeyUtil.toKeyDateString(sharedCert.notAfter)
                vehicleId = ByteUtils.toHex(this@ConfirmDigitalKeySharingTask.vehicleId)
                vehicleOemId = ByteUtils.toHex(DigitalKeyUtil.parseVehicleOemId(digitalKeyId))
                brandId = this@ConfirmDigitalKeySharingTask.brandId
                vehicleModel = this@ConfirmDigitalKeySharingTask.authModel
                oemData = ByteUtils.toHex(data)
            }

        } catch (e: ApiException) {
            // The key stored under digitalKeyId is deleted and statistics are reported with -1.
            // The exception is then rethrown, so the caller also sees the failure.
            Logger.error(TAG, "onExecute:Exception $e")
            callback.reportErrorCode(e.errorCode)
            deleteCacheData(context)
            DigitalKeyStatistics.KeyStateStatistics.reportKeyInfo(
                context, vehicleOemId, ByteUtils.toHex(digitalKeyId), digitalKeyBean,
                2,
                VehicleSupportType.resolveType(this.wirelessCapabilities),
                true,
                -1
            )
            throw e
        }
    }

    override suspend fun cleanup(context: Context, callInfo: CallInfo) {
        try {
            // The payload is the plain TLV followed by its encrypted copy under tag9E,
            // Base64-encoded for trackKey.
            val encodedData = buildSharedKeyTlv()
            val encrytedData = digitalKeyRepo.encryptData(digitalKeyId, encodedData)
            val fullData = encodedData + TlvElement(TlvTags.tag9E, encrytedData!!).encode()
            val encodeTlv = Base64.encode(fullData)
            val isSupportCarControl = isSupportCarControl(context)
            // The icon URL is built from the brand, the picture link stored by
            // checkAuthModelIsValid and the model.
            val vehicleIconURL = DigitalKeyUtil.getVehicleIconUrl(brandId, digitalKeyBean.imageUrl, authModel)
            val trackResponse = digitalKeyCloudRepo.trackKey(
                ByteUtils.toHex(digitalKeyId).uppercase(Locale.ROOT),
                KeyType.SHARED,
                encodeTlv,
                vehicleOemId,
                ByteUtils.toHex(vehicleId),
                wirelessCapabilities = VehicleSupportType.resolveType(wirelessCapabilities),
                friendlyName = friendlyName,
                validityTime = TorderenCloudRepositroy.ValidityTime(startDate, endDate),
                isActiveControl = isSupportCarControl,
                carPlusModelPicLink = vehicleIconURL,
                brandId,
                ownerId
            )
            // A null track response becomes error code -1 and goes to the catch block, which
            // deletes the local key.
            trackResponse ?: throw ApiException(-1)

            // 获取车型相关信息
            trackResponse.vehicleProfile?.cardImgResId?.takeIf { it.isNotEmpty() }?.let {
                // The cloud card image replaces the picture link only when it is non-empty.
                digitalKeyBean.imageUrl = trackResponse.vehicleProfile.cardImgResId
            }

            // Gson writes the JSON text "null" when vehicleProfile is null. A null proprietary
            // data value is stored as "".
            digitalKeyBean.vehicleProfile = Gson().toJson(trackResponse.vehicleProfile)
            digitalKeyBean.vehicleProprietaryData = trackResponse.vehicleProprietaryData ?: ""

            // The key is saved before the result callback fires, and the success statistic is
            // reported with 0 afterwards.
            DigitalKeyManager.getInstance(context)
                .saveDigitalKeyData(listOf(digitalKeyBean))
            callback.onResult(digitalKeyBean.toDigitalKeyData())
            // 上报钥匙信息添加成功
            DigitalKeyStatistics.KeyStateStatistics.reportKeyInfo(
                context, vehicleOemId, ByteUtils.toHex(digitalKeyId), digitalKeyBean,
                2,
                VehicleSupportType.resolveType(wirelessCapabilities),
                true,
                0
            )

            // A BLE scan is started for the new key before binding.
            TORDERENBleConnectorManager.startScan(context, digitalKeyId)

            // The OEM data stored as hex is turned back into bytes, and the parsed value is bound
            // under "TORDEREN" with the key id.
            val carBleBean = DigitalKeyUtil.o(ByteUtils.hexToBytes(digitalKeyBean.oemData))
            CarLinkManager.bindVehicle(
                context,
                carBleBean,
                "TORDEREN",
                digitalKeyBean.keyId
            )

        } catch (e: ApiException) {
            // On failure the error code is reported and the statistic is sent with 1 and that
            // code. The local key is then deleted, and the exception is not rethrown.
            callback.reportErrorCode(e.errorCode)
            DigitalKeyStatistics.KeyStateStatistics.reportKeyInfo(
                context,
                vehicleOemId,
                ByteUtils.toHex(digitalKeyId),
                digitalKeyBean,
                1,
                VehicleSupportType.resolveType(wirelessCapabilities),
                true,
                e.errorCode
            )
            deleteCacheData(context)
            Logger.error(TAG, "postExecute:Exception $e ")
        }
        // Runs after success and after a handled ApiException alike.
        release()
    }

    companion object {
        private const val TAG = "ConfirmDigitalKeySharingTask"
    }
}
