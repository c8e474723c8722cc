/*
 * Declares the suspend cloud operations that the car digital key flow uses: opening and managing
 * key channels, signing owner and shared-key CSRs, tracking and reporting key state, and fetching
 * certificates, profiles and sync info. Implementations supply every call except
 * getVehicleOemCert, which is a default method built on queryCer. It picks the certificate of the
 * requested type from queryCer's list and turns its hex text into raw bytes. The interface holds
 * no state of its own, and it imposes no call order beyond that delegation.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.CsrResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.GetSyncKeyInfoResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.SharedCsrResponse
import com.oplus.cardigitalkey.dkf.task.net.torderen.response.ValidAbilityResponse
import com.oplus.cardigitalkey.torderen.data.CarKeyStatus
import com.oplus.cardigitalkey.torderen.data.CertificateDataVo
import com.oplus.cardigitalkey.torderen.data.KeyType
import com.oplus.cardigitalkey.torderen.data.ManageKeyAction
import com.oplus.cardigitalkey.torderen.data.ManageKeyRequestFrom
import com.oplus.cardigitalkey.torderen.data.ManagerKeyResponse
import com.oplus.cardigitalkey.torderen.data.TrackKeyResponseVO
import com.oplus.cardigitalkey.torderen.data.VehicleProfile
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * api接口名and 含义
 *
 * fun manageKey 申请开通车钥匙通道
 *
 * fun putSharingAttestation 分享给elk、ssp等商业化的key，申请证明cert
 *
 * fun trackKey 追踪钥匙的状态
 *
 * fun getCarKeyStatus 获取车钥匙状态
 *
 * fun queryCer 查询证书
 */
interface TorderenCloudRepositroy {
    /**
     * Certificate type codes, meant to be compared against CertificateDataVo.type, which is what
     * getVehicleOemCert's filter matches on.
     */
    companion object {
        const val CERTIFICATE_TYPE_TORDEREN_VEHICLE_SERVER_AUTH = 22
        const val CERTIFICATE_TYPE_TORDEREN_VEHICLE_OEM_CA_CER = 21
        private const val CERTIFICATE_TYPE_ALL: Int = -0x2
    }

    /**
     * The action and request-origin enums choose what is done to the key and on whose behalf. The
     * result is nullable, so callers must handle a missing response.
     */
    suspend fun manageKey(
        serviceProviderId: String,
        keyId: String,
        action: ManageKeyAction,
        dkAttestation: String,
        vehicleOemId: String,
        requestFrom: ManageKeyRequestFrom): ManagerKeyResponse?

    suspend fun sign(
        context: Context,
        sessionId: String,
        accountIdHash: String,
        ownerDkCsr: String,
        vehicleOemId: String,
        vehicleBrandId: String): CsrResponse?

    suspend fun signSharedKey(
        sessionId: String,
        userIdHash: String,
        keyId: String,
        csr: String,
        vehicleOemId: String,
        brandId: String): SharedCsrResponse?

    @Throws(
        ApiException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    suspend fun trackKey(
        keyId: String,
        keyType: KeyType,
        dkAttestation: String,
        vehicleOemId: String,
        vehicleId: String,
        wirelessCapabilities: Int,
        friendlyName: String,
        validityTime: TorderenCloudRepositroy.ValidityTime? = null,
        isActiveControl: Int,
        carPlusModelPicLink: String,
        brandId: String,
        ownerId: String?
    ): TrackKeyResponseVO?

    suspend fun getCarKeyStatus(context: Context): List<CarKeyStatus>?

    suspend fun putMidCert(
        sessionId: String,
        accountIdHash: String,
        friendlyName: String,
        midShareCert: String,
        vehicleOemId: String,
        vehicleBrandId: String
    ): String?

    suspend fun updateKeyInfo(keyId: String, knobAccess: Int) : Boolean?

    @Throws(ApiException::class)
    suspend fun getVehicleOemCert(
        oemId: ByteArray,
        certificateType: Int,
        brandId: String
    ): ByteArray? {
        // Only the first certificate whose type equals certificateType is used, and any other
        // types that queryCer returns are ignored. The OEM id is sent hex-encoded, and the app-wide
        // context is used rather than a caller's.
        val vehicleCerData = queryCer(AppUtil.getAppContext(), certificateType, ByteUtils.toHex(oemId), brandId).firstOrNull { it.type == certificateType }
        // If no entry matched the type, or if queryCer returned an empty list, the let is skipped
        // and the elvis throws. For example, asking for type 22 when only a type-21 entry came
        // back ends in ApiException(-1).
        return vehicleCerData?.let { ByteUtils.hexToBytes(it.certificateHex) }
            ?: throw ApiException(
                -1,
                "certificateHex is null"
            )
    }

    /**
     * Unlike most calls here, keyId and synKey are raw byte arrays rather than strings. The single
     * status byte and the event and request type strings go along with them. The result is a
     * non-null Boolean.
     */
    suspend fun notifyKeyEvent(
        context: Context,
        keyId: ByteArray,
        synKey: ByteArray,
        keyStatus: Byte,
        eventType: String,
        vehicleOemId: String,
        requestType: String,
    ): Boolean

    /**
     * Returns a non-null list. getVehicleOemCert depends on this: an empty result falls through
     * firstOrNull to its exception instead of failing on null.
     */
    suspend fun queryCer(
        context: Context,
        certificateType: Int,
        vehicleOemId: String,
        brandId: String,
    ): List<CertificateDataVo>

    /**
     * Takes the same session id and account hash pair as sign, putMidCert and getMidCsr, with the
     * sar passed as a String. The result is a nullable String.
     */
    suspend fun putSharingAttestation(
        sessionId: String,
        accountIdHash: String,
        sar: String,
        vehicleOemId: String,
        vehicleBrandId: String
    ): String?

    suspend fun getMidCsr(
        sessionId: String,
        accountIdHash: String,
        vehicleOemId: String,
        vehicleBrandId: String,
    ): String?

    suspend fun getVehicleProfile(
        context: Context,
        keyId: String
    ): VehicleProfile?

    suspend fun getSyncKeyInfo(context: Context, keyId: String): GetSyncKeyInfoResponse?

    suspend fun getSar(
        sessionId: String,
        accountIdHash: String,
        keyId: String,
        friendlyName: String,
        endDate: String,
        keyPrivilege: String,
        vehicleOemId: String,
        vehicleBrandId: String
    ): String?

    suspend fun getValidAbility(abilityId: Int, brandBizId: String, modelBizId: String): ValidAbilityResponse?
    data class ValidityTime(
        val startDate: String,
        val endDate: String
    )
}
