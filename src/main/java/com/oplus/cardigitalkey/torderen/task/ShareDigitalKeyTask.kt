/*
 * Shares a stored digital key through the cloud repository and a secure-element task, taking one
 * of two paths depending on whether this device owns the key. As owner, it fetches a signed CSR,
 * checks it against the vehicle OEM certificate, has SharingRequestOmaTask issue an intermediate
 * certificate from it and uploads that certificate. Otherwise it fetches a signed SAR, verifies it
 * the same way, generates an attestation and uploads it. Both paths hand the returned shared id to
 * the callback and then call release().
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import app.carkey.crypto.CertificateHelper
import com.jalrovik.utils.AppUtil
import com.jalrovik.utils.Base64
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil.toDateBytes
import com.oplus.cardigitalkey.dkf.task.net.torderen.TorderenCloudRepositroyImpl
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.HashUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import oma.SharingAttestationOmaTask
import oma.SharingRequestOmaTask
import org.torderen.android.digitalkey.ResultCallback
import java.time.LocalDateTime

/**
 * Constructor values are fixed for one share: keyLevel becomes maxSharingNum, and keyPrivilege
 * must be a hex string because it is converted with hexToBytes.
 */
class ShareDigitalKeyTask(
    private val keyId: ByteArray,
    private val friendlyName: String,
    private val endDate: LocalDateTime,
    private val keyPrivilege: String,
    private val keyLevel: Int,
    private val ownerSessionId:String,
    private val callback: ResultCallback<String>
) : AbstractTORDERENTask() {

    companion object {
        private const val TAG = "ShareDigitalKeyTask"
    }

    /**
     * The lazy block just returns the TorderenCloudRepositroyImpl object, so every call goes to
     * that one shared instance.
     */
    private val digitalKeyCloudRepo by lazy {
        TorderenCloudRepositroyImpl
    }

    /**
     * Any ApiException raised inside is first reported to the callback by error code and then
     * thrown again, so both the callback and the caller see the failure.
     */
    @Throws(ApiException::class)
    override suspend fun doExecute(
        context: Context, callInfo: CallInfo
    ) {
        try {
            // keyBytes, not the raw keyId, is what most cloud calls receive as hex, while both
            // paths still use keyId for the owner check.
            val keyBytes = DigitalKeyUtil.toKeyBytes(keyId)
            val digitalKeyManager = DigitalKeyManager.getInstance(
                context
            )
            // An unknown key fails with code 20100 before any network call is made.
            val databean = digitalKeyManager.findKeyById(keyId) ?: throw ApiException(
                20100
            )
            if (DigitalKeyUtil.isOwner(keyId, context)){
                // With no account user id, userHash is null, and that null goes straight into
                // ByteUtils.toHex.
                val userIdByte = AccountManager.getInstance().userId?.toByteArray()
                val userHash = userIdByte?.let { HashUtil.digest(it) }
                val csrResponse = digitalKeyCloudRepo.getMidCsr(ownerSessionId, ByteUtils.toHex(userHash), ByteUtils.toHex(keyBytes), databean.brandId)
                // A missing CSR response is reported as code 20012.
                if (csrResponse == null) {
                    throw ApiException(20012,"csrResponse is null")
                }
                val tlvCsr =  TlvElementList(Base64.decode(csrResponse))
                // Only the first element whose tag matches is taken, so later duplicates of a tag
                // are ignored.
                val signBytes = tlvCsr.getElementList().firstOrNull { it.tagBytes.contentEquals(
                    TlvTags.signatureTag()) }?.valueBytes
                val csrElement = tlvCsr.getElementList().firstOrNull { it.tagBytes.contentEquals(
                    TlvTags.csrTag()) }

                if (signBytes == null || csrElement == null) {
                    Logger2.error(TAG, "getMidCsr error! ")
                    throw ApiException(-1)
                }
                // The owner path asks for certificate type 22 and the non-owner path for 21.
                val vehicleOemCert = digitalKeyCloudRepo.getVehicleOemCert(keyBytes, 22, databean.brandId)
                val vehicleCert = CertificateHelper.decodeCertificate(vehicleOemCert ?: throw ApiException(-1))
                // The signature is checked over the whole encoded CSR element, not over its
                // valueBytes alone.
                val verifyRawSignature = CertificateHelper.verifyRawSignature(
                    csrElement.encode(),
                    signBytes,
                    vehicleCert
                )
                if (verifyRawSignature.not()) {
                    Logger2.error(TAG, "verify failed! ")
                    throw ApiException(-1)
                }
                // The share runs from now until endDate, and endDate is used for both notAfter and
                // sharingEnd.
                val startDate = LocalDateTime.now()
                // The CSR element's raw value becomes the phone nonce. An absent one fails with
                // ApiException(-1).
                val requestOmaTask = SharingRequestOmaTask(
                    AppUtil.getAppContext(), SharingRequestOmaTask.SharingRequestData(
                        sharerType = 1, 
                        ownerKeyId = keyId,
                        notBefore = startDate.toDateBytes(),
                        notAfter = endDate.toDateBytes(),
                        maxSharingNum = keyLevel,
                        friendAccess = ByteUtils.hexToBytes(keyPrivilege),
                        sharingEnd = endDate.toDateBytes(),
                        intermediateCertCsr = csrElement.valueBytes ?: throw ApiException(-1)
                    )
                );
                val intermediateCert = requestOmaTask.requestIntermediateCert();
                // The intermediate certificate is uploaded Base64-encoded together with
                // friendlyName, and the cloud's reply is the shared id.
                val sharedId = digitalKeyCloudRepo.putMidCert(ownerSessionId, ByteUtils.toHex(userHash),friendlyName, Base64.encode(intermediateCert), ByteUtils.toHex(keyBytes), databean.brandId)
                Logger2.debug(TAG, "sharedId: $sharedId")

                // The result is delivered before release(), so a failure inside release() surfaces
                // after the callback has already succeeded.
                callback.onResult(sharedId)
                release()
            }else{
                val userIdByte = AccountManager.getInstance().userId?.toByteArray()
                val userHash = userIdByte?.let { HashUtil.digest(it) }
                // This call sends keyId and keyBytes as two separate hex values and sends endDate
                // as LocalDateTime.toString() text.
                val sarResponse = digitalKeyCloudRepo.getSar(ownerSessionId, ByteUtils.toHex(userHash), ByteUtils.toHex(keyId), friendlyName, endDate.toString(), keyPrivilege, ByteUtils.toHex(keyBytes), databean.brandId)
                val tlvSar =  TlvElementList(Base64.decode(sarResponse))
                val signBytes = tlvSar.getElementList().firstOrNull { it.tagBytes.contentEquals(
                    TlvTags.signatureTag()) }?.valueBytes
                val vIdAndPubExt = tlvSar.getElementList().firstOrNull { it.tagBytes.contentEquals(
                    TlvTags.vehicleIdPublicKeyTag()) }?.encode()
                val eleSecReg = tlvSar.getElementList().firstOrNull { it.tagBytes.contentEquals(
                    TlvTags.secureRegionTag()) }?.encode()

                // All three elements are required, since the signature covers two of them and the
                // attestation needs the vehicle id element.
                if (signBytes == null || vIdAndPubExt == null ||eleSecReg == null) {
                    Logger2.error(TAG, "getMidCsr error! ")
                    throw ApiException(-1)
                }
                val vehicleOemCert = digitalKeyCloudRepo.getVehicleOemCert(DigitalKeyUtil.toKeyBytes(keyId), 21, databean.brandId)
                val vehicleCert = CertificateHelper.decodeCertificate(vehicleOemCert ?: throw ApiException(-1))
                // The signed data is the encoded vehicle id element followed by the encoded secure
                // region element, so their order matters.
                val verifyRawSignature = CertificateHelper.verifyRawSignature(
                    vIdAndPubExt + eleSecReg,
                    signBytes,
                    vehicleCert
                )
                if (verifyRawSignature.not()) {
                    Logger2.error(TAG, "verify failed! ")
                    throw ApiException(-1)
                }
                val attestation = SharingAttestationOmaTask(AppUtil.getAppContext(), vIdAndPubExt).generateAttestation()
                val sharedId = digitalKeyCloudRepo.putSharingAttestation(ownerSessionId, ByteUtils.toHex(userHash), Base64.encode(attestation), ByteUtils.toHex(keyBytes), databean.brandId)
                Logger2.error(TAG, "sharedId: $sharedId")

                callback.onResult(sharedId)
                release()
            }

        }catch (e: ApiException){
            // Only ApiException is caught here, so any other exception leaves without the callback
            // being told.
            Logger2.error(TAG, "Exception ${e} ")
            callback.reportErrorCode(e.errorCode)
            throw ApiException(e.errorCode)
        }
    }
}
