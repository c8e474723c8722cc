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
    companion object {
        const val CERTIFICATE_TYPE_TORDEREN_VEHICLE_SERVER_AUTH = 22
        const val CERTIFICATE_TYPE_TORDEREN_VEHICLE_OEM_CA_CER = 21
        /**
         * Private, so it is not reachable from implementations or callers outside this companion.
         */
        private const val CERTIFICATE_TYPE_ALL: Int = -0x2
    }

    suspend fun manageKey(
        url: String,
        msisdn: String,
        action: ManageKeyAction,
        certificate: String?,
        header: String,
        request: ManageKeyRequestFrom): ManagerKeyResponse

    suspend fun sign(
        context: Context,
        url: String,
        deviceId: String,
        vin: String,
        header: String,
        pk: String): CsrResponse

    suspend fun signSharedKey(
        url: String,
        deviceId: String,
        vin: String,
        header: String,
        pk: String,
        attestationCert: String): SharedCsrResponse

    /**
     * Declared for Java callers, which must handle these crypto exceptions as well as
     * ApiException. Kotlin callers are not forced to catch them.
     */
    @Throws(
        ApiException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * validityTime defaults to null, but the parameters after it have no defaults. To omit it,
     * callers must pass the later arguments by name.
     */
    suspend fun trackKey(
        url: String,
        certificateType: KeyType,
        deviceId: String,
        vin: String,
        header: String,
        idx: Int,
        cardCode: String,
        validityTime: TorderenCloudRepositroy.ValidityTime? = null,
        type: Int,
        gtpPublicKey: String,
        csrInfo: String,
        sharingAttestation: String
    ): TrackKeyResponseVO

    suspend fun getCarKeyStatus(context: Context): List<CarKeyStatus>

    suspend fun putMidCert(
        url: String,
        appId: String,
        vin: String,
        header: String,
        reqId: String,
        certificate: String
    ): String

    suspend fun updateKeyInfo(action: String?, index: Int) : Boolean

    @Throws(ApiException::class)
    suspend fun getVehicleOemCert(
        publicKey: ByteArray,
        certType: Int,
        header: String
    ): ByteArray? {
        // Only the first certificate whose type equals certType is used, and any other types that
        // queryCer returns are ignored. The public key is sent hex-encoded, and the app-wide
        // context is used rather than a caller's.
        val vehicleCerData = queryCer(AppUtil.getAppContext(), certType, ByteUtils.toHex(publicKey), header)?.firstOrNull { it.type == certType }
        // When no certificate matches, this throws ApiException with code -1 instead of returning
        // null, so callers must catch it.
        return vehicleCerData?.let { ByteUtils.hexToBytes(it.certificateHex) }
            ?: throw ApiException(
                -1,
                "certificateHex is null"
            )
    }

    suspend fun notifyKeyEvent(
        context: Context,
        cardCode: ByteArray,
        rspPublicKey: ByteArray,
        keyEvent: Byte,
        vin: String,
        deviceId: String,
        token: String,
    ): Boolean

    suspend fun queryCer(
        context: Context,
        type: Int,
        publicKey: String,
        header: String,
    ): List<CertificateDataVo>

    suspend fun putSharingAttestation(
        url: String,
        vin: String,
        header: String,
        reqId: String,
        attestationCert: String
    ): String

    suspend fun getMidCsr(
        url: String,
        deviceId: String,
        vin: String,
        header: String,
    ): String

    suspend fun getVehicleProfile(
        context: Context,
        vin: String
    ): VehicleProfile

    suspend fun getSyncKeyInfo(context: Context, vin: String): GetSyncKeyInfoResponse

    suspend fun getSar(
        vin: String,
        publicKey: String,
        keyId: String,
        originIp: String,
        msisdn: String,
        reqId: String,
        token: String,
        header: String
    ): String

    suspend fun getValidAbility(current: Int, keyId: String, vin: String): ValidAbilityResponse
    /**
     * Both dates are plain strings, and no format or start-before-end order is checked here.
     */
    data class ValidityTime(
        val startDate: String,
        val endDate: String
    )
}
