/*
 * Implements the car digital key cloud repository as a singleton that turns each remote operation
 * into one POST. A method packs its arguments into a HashMap keyed by request field names and
 * passes it with an endpoint path to postResult, or to postCarLinkCloud for the ability check. It
 * then unwraps the result's data, often down to a single field. Two operations use local state
 * first: notifyKeyEvent has the key applet sign a TLV attestation before posting, and
 * getVehicleOemCert searches locally stored OEM CA certificates before deferring to the interface
 * default. Methods without a Context parameter use the application context from AppUtil.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import android.os.Build
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepo
import com.oplus.cardigitalkey.dkf.storage2.TorderenVehicleOemCaCertBean
import com.oplus.cardigitalkey.dkf.storage2.TorderenVehicleOemCaStore
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.CsrResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.GetMidCsrResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.GetSarResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.GetSyncKeyInfoResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.GetVehicleProfileResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.PutMidCertResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.SharedCsrResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.ValidAbilityResponse
import com.oplus.cardigitalkey.torderen.data.CarKeyStatus
import com.oplus.cardigitalkey.torderen.data.CertificateDataVo
import com.oplus.cardigitalkey.torderen.data.DeviceInfo
import com.oplus.cardigitalkey.torderen.data.DeviceType
import com.oplus.cardigitalkey.torderen.data.KeyType
import com.oplus.cardigitalkey.torderen.data.ManageKeyAction
import com.oplus.cardigitalkey.torderen.data.ManageKeyRequestFrom
import com.oplus.cardigitalkey.torderen.data.ManagerKeyResponse
import com.oplus.cardigitalkey.torderen.data.TrackKeyResponseVO
import com.oplus.cardigitalkey.torderen.data.VehicleProfile
import com.oplus.cardigitalkey.torderen.network.postCarLinkCloud
import com.oplus.cardigitalkey.torderen.network.postResult
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.CipherUtil
import com.oplus.cardigitalkey.utils.Logger2
import org.bouncycastle.util.encoders.Base64
import com.oplus.cardigitalkey.utils.TlvTags

/**
 * Holds no mutable state of its own; its only fields are the lazily built stores below, which are
 * created on first access and then shared by all callers.
 */
object TorderenCloudRepositroyImpl : TorderenCloudRepositroy {

    private const val TAG = "TorderenCloudRepositroyImpl"

    /**
     * Key applet store, used in this object only to sign notification data; Kotlin's default lazy
     * builds it once, with synchronization, on first use.
     */
    private val digitalKeyRepoApplet: TorderenDigitalKeyRepo by lazy { TorderenCloudRepositroyImplDigitalKeyRepoApplet() }

    /**
     * Database-backed key store, built lazily in the same way as the applet store.
     */
    private val digitalKeyRepoDb: TorderenDigitalKeyRepo
    by lazy { TorderenCloudRepositroyImplDigitalKeyRepoDb() }

    /**
     * Nullable: when the initializer yields null, getVehicleOemCert finds no local certificates
     * and falls through to the interface default.
     */
    private val oemCertDao: TorderenVehicleOemCaStore?
    by lazy { OemCertDaoInitializer() }

    /**
     * Builds the notification attestation: 0x75{0x5E status, key id} followed by the sync key TLV,
     * then the applet signature tagged 0x9E, Base64 encoded.
     */
    private suspend fun generateNotifyAttestation(
        keyStatus: Byte,
        keyId: ByteArray,
        synKey: ByteArray
    ): String {
        val statusTlv = TlvElement(byteArrayOf(0x5E.toByte()), byteArrayOf(keyStatus))
        val tlvTags = TlvTags
        val keyIdTlv = TlvElement(tlvTags.tag89, keyId)
        // The status TLV and key id TLV are concatenated in that order and become the value of one
        // 0x75 element, so they nest inside it rather than sitting beside it.
        val tagA = TlvElement(byteArrayOf(0x75.toByte()), statusTlv.encode() + keyIdTlv.encode())
        val synKeyTlv = TlvElement(tlvTags.tag9D, synKey)
        // notifyData is the exact byte string the applet signs, and it is also the prefix of the
        // final attestation.
        val notifyData: ByteArray = tagA.encode() + synKeyTlv.encode()
        // The signature is produced for keyId over notifyData alone; the 0x9E block is appended
        // afterwards, so the signature never covers itself.
        val signedData = digitalKeyRepoApplet.encryptData(keyId, notifyData)
        // A null or zero-length signature aborts with ApiException 20100, so notifyKeyEvent never
        // reaches its network request with an unsigned attestation.
        if (signedData == null || signedData.isEmpty()) {
            throw ApiException(20100, "signData error")
        }
        val attestationData: ByteArray =
            notifyData + TlvElement(byteArrayOf(0x9E.toByte()), signedData).encode()
        Logger2.debug(TAG, "generateNotifyAttestation data: ${ByteUtils.toHex(attestationData)}")
        // Base64 turns the binary attestation into the string carried in the dkAttestation request
        // field.
        return Base64.toBase64String(attestationData)
    }

    override suspend fun getCarKeyStatus(context: Context): List<CarKeyStatus>? {
        // The query takes no filter fields, so an empty map is posted.
        val contentMap: HashMap<String, Any?> = HashMap()
        // Returns null when the response carries no data.
        return postResult<List<CarKeyStatus>>(
            context, "nfc/car-key/torderen/key/v1/query-car-key",
            contentMap
        ).data
    }

    override suspend fun getMidCsr(
        sessionId: String,
        accountIdHash: String,
        vehicleOemId: String,
        vehicleBrandId: String
    ): String? {
        // Uses the application context instead of one supplied by the caller.
        val context = AppUtil.getAppContext()
        val contentMap = HashMap<String, Any?>().apply {
            put("sessionId", sessionId)
            put("accountIdHash", accountIdHash)
            put("vehicleOemId", vehicleOemId)
            put("vehicleBrandId", vehicleBrandId)
        }
        val response = postResult<GetMidCsrResponse>(
            context, "nfc/car-key/torderen/key/v1/share/get-mid-crs",
            contentMap
        ).data
        // Only the mid share CSR attestation string is returned; the result is null when the
        // response has no data.
        return response?.midShareCsrAttestation
    }

    override suspend fun getSar(
        sessionId: String,
        accountIdHash: String,
        keyId: String,
        friendlyName: String,
        endDate: String,
        keyPrivilege: String,
        vehicleOemId: String,
        vehicleBrandId: String
    ): String? {
        val context = AppUtil.getAppContext()
        val contentMap = HashMap<String, Any?>().apply {
            put("sessionId", sessionId)
            put("accountIdHash", accountIdHash)
            put("keyId", keyId)
            put("friendlyName", friendlyName)
            put("endDate", endDate)
            put("keyPrivilege", keyPrivilege)
            put("vehicleOemId", vehicleOemId)
            put("vehicleBrandId", vehicleBrandId)
        }
        // The same session, account hash, OEM and brand fields as getMidCsr, plus key id, name,
        // end date and privilege, describe the share being requested.
        val response = postResult<GetSarResponse>(
            context, "nfc/car-key/torderen/key/v1/share/get-attestation-request",
            contentMap
        ).data
        // The SAR is the sharingAttestationRequest field of the reply; the result is null when
        // there is no data.
        return response?.sharingAttestationRequest
    }

    override suspend fun getSyncKeyInfo(
        context: Context,
        keyId: String
    ): GetSyncKeyInfoResponse? {
        val contentMap = HashMap<String, Any?>().apply {
            put("keyId", keyId)
        }
        // Returns the whole response object, unlike the share calls, which pick out a single
        // field.
        return postResult<GetSyncKeyInfoResponse>(
            context, "nfc/car-key/torderen/key/v1/get-sync-key-info",
            contentMap
        ).data
    }

    override suspend fun getValidAbility(
        abilityId: Int,
        brandBizId: String,
        modelBizId: String
    ): ValidAbilityResponse? {
        val context = AppUtil.getAppContext()
        val contentMap = HashMap<String, Any?>().apply {
            put("abilityId", abilityId)
            put("brandBizId", brandBizId)
            put("modelBizId", modelBizId)
        }
        // Unlike the other calls, this one goes through postCarLinkCloud with a path starting at
        // /api, and its return value is handed back directly without unwrapping a data field.
        return postCarLinkCloud(context, "/api/car/v4/car-info/ability-valid", contentMap)
    }

    override suspend fun getVehicleOemCert(
        oemId: ByteArray,
        certificateType: Int,
        brandId: String
    ): ByteArray? {
        // Stays null until a stored entry matches; it is a var so that the forEach lambda can
        // assign it.
        var cert: ByteArray? = null
        val oemCaCerts: List<TorderenVehicleOemCaCertBean>? = oemCertDao?.getOemCaCerts()
        // Scans every stored entry without stopping, so when several match, the last one decides.
        // The oemId bytes are hex-encoded and compared case-sensitively with the stored string,
        // and brandId must be equal. A certificateType other than 21 or 22 keeps whatever cert
        // already held, so a matching entry never clears an earlier result.
        oemCaCerts?.forEach { certDao: TorderenVehicleOemCaCertBean ->
            if (ByteUtils.toHex(oemId).contentEquals(certDao.oemId) &&
                certDao.brandId == brandId) {
                // 21: vehicle OEM CA certificate, 22: vehicle OEM auth certificate
                cert = when (certificateType) {
                    21 -> certDao.vehicleOemCaCert
                    22 -> certDao.vehicleOemAuthCert
                    else -> cert
                }
            }
        }
        // With no store, no match, or an unrecognised certificateType, the lookup is delegated to
        // the interface's default implementation.
        return cert ?: super.getVehicleOemCert(oemId, certificateType, brandId)
    }

    override suspend fun getVehicleProfile(
        context: Context,
        keyId: String
    ): VehicleProfile? {
        val contentMap = HashMap<String, Any?>().apply {
            put("keyId", keyId)
        }
        val response = postResult<GetVehicleProfileResponse>(
            context, "nfc/car-key/torderen/key/v1/get-vehicle-profile",
            contentMap
        ).data
        // Returns only the vehicleProfile field, or null when the response has no data.
        return response?.vehicleProfile
    }

    override suspend fun manageKey(
        serviceProviderId: String,
        keyId: String,
        action: ManageKeyAction,
        dkAttestation: String,
        vehicleOemId: String,
        requestFrom: ManageKeyRequestFrom
    ): ManagerKeyResponse? {
        val context = AppUtil.getAppContext()
        val contentMap = HashMap<String, Any?>().apply {
            // bizId and keyId are uppercased, so "a1b2" is sent as "A1B2"; the attestation and
            // vehicle OEM id go out exactly as given.
            put("bizId", serviceProviderId.uppercase())
            put("keyId", keyId.uppercase())
            // action is stored as the enum object itself, so its JSON form depends on the
            // serializer, whereas requestFrom is sent as its value property.
            put("action", action)
            put("requestFrom", requestFrom.value)
            put("dkAttestation", dkAttestation)
            put("vehicleOemId", vehicleOemId)
        }
        return postResult<ManagerKeyResponse>(
            context, "nfc/car-key/torderen/key/v2/manager-key",
            contentMap
        ).data
    }

    override suspend fun notifyKeyEvent(
        context: Context,
        keyId: ByteArray,
        synKey: ByteArray,
        keyStatus: Byte,
        eventType: String,
        vehicleOemId: String,
        requestType: String
    ): Boolean {
        // The attestation is built and signed before the request map, so a signing failure
        // (ApiException 20100) ends the call before any network traffic.
        val dkAttestation = generateNotifyAttestation(keyStatus, keyId, synKey)
        val contentMap = HashMap<String, Any?>().apply {
            // The raw key id bytes are sent as an uppercased hex string.
            put("keyId", ByteUtils.toHex(keyId).uppercase())
            put("eventType", eventType)
            put("dkAttestation", dkAttestation)
            put("vehicleOemId", vehicleOemId)
            put("requestType", requestType)
        }
        // A response without data counts as false, the same as an explicit refusal.
        return postResult<Boolean>(
            context, "nfc/car-key/torderen/key/v1/notify-key-event",
            contentMap
        ).data ?: false
    }

    override suspend fun putMidCert(
        sessionId: String,
        accountIdHash: String,
        friendlyName: String,
        midShareCert: String,
        vehicleOemId: String,
        vehicleBrandId: String
    ): String? {
        val context = AppUtil.getAppContext()
        val contentMap = HashMap<String, Any?>().apply {
            put("sessionId", sessionId)
            put("accountIdHash", accountIdHash)
            put("friendlyName", friendlyName)
            put("midShareCert", midShareCert)
            put("vehicleOemId", vehicleOemId)
            put("vehicleBrandId", vehicleBrandId)
        }
        // The shareId returned here identifies the share created from the uploaded mid
        // certificate.
        val response = postResult<PutMidCertResponse>(
            context, "nfc/car-key/torderen/key/v1/share/put-mid-cert",
            contentMap
        ).data
        // Null when the response has no data.
        return response?.shareId
    }

    override suspend fun putSharingAttestation(
        sessionId: String,
        accountIdHash: String,
        sar: String,
        vehicleOemId: String,
        vehicleBrandId: String
    ): String? {
        val context = AppUtil.getAppContext()
        val contentMap = HashMap<String, Any?>().apply {
            put("sessionId", sessionId)
            put("accountIdHash", accountIdHash)
            // The sar argument is sent under the field name sharingAttestation.
            put("sharingAttestation", sar)
            put("vehicleOemId", vehicleOemId)
            put("vehicleBrandId", vehicleBrandId)
        }
        // Parses the same PutMidCertResponse shape as putMidCert and likewise returns its shareId.
        val response = postResult<PutMidCertResponse>(
            context, "nfc/car-key/torderen/key/v1/share/put-attestation",
            contentMap
        ).data
        return response?.shareId
    }

    override suspend fun queryCer(
        context: Context,
        certificateType: Int,
        vehicleOemId: String,
        brandId: String
    ): List<CertificateDataVo> {
        val contentMap = HashMap<String, Any?>().apply {
            put("certificateType", certificateType)
            put("vehicleOemId", vehicleOemId)
            put("brandId", brandId)
        }
        // Null data becomes an empty list, so callers can iterate over the result without a null
        // check.
        return postResult<List<CertificateDataVo>>(
            context, "nfc/car-key/torderen/ca/v1/query-cer",
            contentMap
        ).data ?: emptyList()
    }

    override suspend fun sign(
        context: Context,
        sessionId: String,
        accountIdHash: String,
        ownerDkCsr: String,
        vehicleOemId: String,
        vehicleBrandId: String
    ): CsrResponse? {
        val contentMap = HashMap<String, Any?>().apply {
            put("sessionId", sessionId)
            // Only this call uppercases accountIdHash. The brand goes out under brandId, whereas
            // the share calls name that field vehicleBrandId.
            put("accountIdHash", accountIdHash.uppercase())
            // The CSR argument is sent under ownerDkCsrAttestation.
            put("ownerDkCsrAttestation", ownerDkCsr)
            put("vehicleOemId", vehicleOemId)
            put("brandId", vehicleBrandId)
        }
        return postResult<CsrResponse>(
            context, "nfc/car-key/torderen/key/v1/op-sign",
            contentMap
        ).data
    }

    override suspend fun signSharedKey(
        sessionId: String,
        userIdHash: String,
        keyId: String,
        csr: String,
        vehicleOemId: String,
        brandId: String
    ): SharedCsrResponse? {
        val context = AppUtil.getAppContext()
        val contentMap = HashMap<String, Any?>().apply {
            put("sessionId", sessionId)
            // userIdHash is sent under accountIdHash, and the keyId parameter is sent under
            // shareId.
            put("accountIdHash", userIdHash)
            put("shareId", keyId)
            put("sharedDkCsrAttestation", csr)
            put("vehicleOemId", vehicleOemId)
            put("vehicleBrandId", brandId)
        }
        return postResult<SharedCsrResponse>(
            context, "nfc/car-key/torderen/key/v1/share/share-cert-sign",
            contentMap
        ).data
    }

    override suspend fun trackKey(
        keyId: String,
        keyType: KeyType,
        dkAttestation: String,
        vehicleOemId: String,
        vehicleId: String,
        wirelessCapabilities: Int,
        friendlyName: String,
        validityTime: TorderenCloudRepositroy.ValidityTime?,
        isActiveControl: Int,
        carPlusModelPicLink: String,
        brandId: String,
        ownerId: String?
    ): TrackKeyResponseVO? {
        // Describes the handset from android.os.Build, with the device type fixed to phone.
        val deviceInfo = DeviceInfo(
            deviceModel = Build.MODEL,
            deviceBrand = Build.BRAND,
            deviceType = DeviceType.Phone.type
        )
        // Resolves the account id in order: the cached userId, then a silent login, then
        // ApiException 30004. A signed-out user therefore causes no request at all.
        val ssoId = AccountManager.getInstance().userId
            ?: AccountManager.getInstance().loginSilently()
            ?: throw ApiException(30004, "User not logged in")
        val context = AppUtil.getAppContext()
        // Both branches post the same fields to the same v3 endpoint. Only a non-null validityTime
        // adds startDate and endDate, so a null validity leaves the date fields out of the map
        // instead of sending them as nulls.
        return if (validityTime != null) {
            val contentMap = HashMap<String, Any?>().apply {
                put("keyId", keyId)
                put("keyType", keyType)
                put("dkAttestation", dkAttestation)
                put("deviceInfo", deviceInfo)
                // Both branches ask the server to include vehicle property data in its reply.
                put("reqVehiclePropData", true)
                put("vehicleOemId", vehicleOemId)
                // The account id is encrypted with the configured key before being placed in the
                // request.
                put("encryptSsoId", CipherUtil.encryptWithConfigKey(ssoId))
                put("vehicleId", vehicleId)
                put("vehicleSupportType", wirelessCapabilities)
                put("keyName", friendlyName)
                put("startDate", validityTime.startDate)
                put("endDate", validityTime.endDate)
                put("carControl", isActiveControl)
                // The picture link travels in the generic customData field.
                put("customData", carPlusModelPicLink)
                put("vehicleBrandId", brandId)
                // A null ownerId is sent as an empty string, so vehiclePkgName is always present.
                put("vehiclePkgName", ownerId ?: "")
            }
            postResult<TrackKeyResponseVO>(
                context, "nfc/car-key/torderen/key/v3/track-key",
                contentMap
            ).data
        } else {
            val contentMap = HashMap<String, Any?>().apply {
                put("keyId", keyId)
                put("keyType", keyType)
                put("dkAttestation", dkAttestation)
                put("deviceInfo", deviceInfo)
                put("reqVehiclePropData", true)
                put("vehicleOemId", vehicleOemId)
                put("encryptSsoId", CipherUtil.encryptWithConfigKey(ssoId))
                put("vehicleId", vehicleId)
                put("vehicleSupportType", wirelessCapabilities)
                put("keyName", friendlyName)
                put("carControl", isActiveControl)
                put("customData", carPlusModelPicLink)
                put("vehicleBrandId", brandId)
                put("vehiclePkgName", ownerId ?: "")
            }
            postResult<TrackKeyResponseVO>(
                context, "nfc/car-key/torderen/key/v3/track-key",
                contentMap
            ).data
        }
    }

    override suspend fun updateKeyInfo(keyId: String, knobAccess: Int): Boolean? {
        val context = AppUtil.getAppContext()
        val contentMap = HashMap<String, Any?>().apply {
            put("keyId", keyId)
            // knobAccess is sent as carControl, the same field that trackKey fills from
            // isActiveControl.
            put("carControl", knobAccess)
        }
        // Unlike notifyKeyEvent, a missing data value stays null here instead of becoming false.
        return postResult<Boolean>(
            context, "nfc/car-key/torderen/key/v1/update-key-info",
            contentMap
        ).data
    }
}
