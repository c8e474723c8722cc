/*
 * Registers a car key endpoint with a remote track-key service and turns the reply into a small
 * TLV result. execute checks the endpoint fields and the network, then gets a CA certificate, a
 * vehicle encryption certificate and a device public key, either from ConfigureManager or through
 * QueryCertNetTask. It builds a TLV payload whose layout depends on whether the endpoint type is
 * OWNER or SHARED, encrypts it with ECDH against the vehicle key, and posts it as a
 * Gson-serialised TrackKeyRequest. The decrypted parts of the reply update mutable fields on the
 * endpoint, and a key info record is then fetched through QueryCarKeyInfoTask or built by
 * createCakeyInfo and written to that task's cache. The result is a TLV holding ktsSignature, an
 * empty array when the server flags success but the status is not "200", or null on the failures
 * it checks.
 */
package com.oplus.cardigitalkey.dkf.task.net

import android.content.Context
import app.carkey.crypto.CertificateHelper
import com.jalrovik.utils.AppUtil
import com.google.gson.Gson
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.manager.CarKeyUAManager
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.HashUtil
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.EcdhKeyExchange
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import java.io.ByteArrayInputStream
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

class TrackKeyNetTask : BasicNetTask() {
    companion object {
        private const val TAG = "TrackKeyNetTask"
        private const val DBG = false
    }

    /**
     * Header of the server reply; execute treats any statusCode other than the exact string "200"
     * as a failure.
     */
    data class ResponseHeaderObject(
        val statusCode: String,
        val subStatusCode: String,
        val statusMessage: String
    )

    /**
     * Shared by request and reply. In a request, version is the encryption version,
     * ephemeralPublicKey is the hex of the one-call local ECDH public key, publicKeyHash is the
     * hex of HashUtil.digest over the vehicle key encoding, and data is the Base64 ciphertext.
     */
    data class EncryptedDataDto(
        val version: String,
        val ephemeralPublicKey: String,
        val publicKeyHash: String,
        val data: String
    )

    /**
     * Only value is read: each one is added to endpoint.mSupportedEntitlements for OWNER keys.
     */
    data class Entitlement(
        val value: Int,
        val description : String,
        val longDescription : String
    )

    /**
     * activationOptionsList is copied to the endpoint only when execute decides activation is
     * required; a null list turns that requirement off.
     */
    data class ActivationOptions(
        val activationOptionsList : List<String>?,
        val sharingPasswordLength : String?
    )

    data class SupportEntitlements(
        val entitlements : List<Entitlement>
    )

    /**
     * Decrypted UI bundle from the reply. ktsSignature must be a hex string, because execute
     * hex-decodes it into the returned TLV. The nullable flags are compared with == true, so null
     * counts as false.
     */
    data class UiBundle (
        val ktsSignature: String,
        val uiIdentifier: String,
        val sharingPasswordRequired : Boolean?,
        val activationRequired : Boolean?,
        val activationOptions : ActivationOptions?,
        val approvedSharingMethods : List<String>?,
        val entitlement : Entitlement,
        val supportedEntitlements : SupportEntitlements?,
        val keyValidFrom : String?,
        val keyValidTo : String?,
        val sharedKeys : String?,
        val shareableKeys : String?
    )

    /**
     * Hex strings from the reply. slotIdentifier is required when the token-retrieval flag is 1 or
     * 3, and the other two fields only when it is 1.
     */
    data class VehicleMobilizationData (
        val slotIdentifier: String?,
        val confidentialMailboxData: String?,
        val ephemeralPublicKey: String?
    )

    data class UIElements (
        val model: String
    )

    data class KeyConfiguration (
        val friendlyName: String,
        val rights: Int,
        val keyValidFrom: String,
        val keyValidTo: String
    )

    data class SharedKeyData (
        val keyID: String,
        val keyConfiguration: KeyConfiguration,
        val status: Int,
        val groupIdentifier: String,
        val deviceType: String
    )

    data class EventData (
        val status: Int?,
        val keyValidFrom: String?,
        val keyValidTo : String?,
        val reason: String,
        val uiElements: UIElements?,
        val sharedKeys: String?,
        val shareableKeys: String?,
        val resumeAttestation: String?,
        val encryptedData: EncryptedDataDto?,
        val supportedEntitlements : SupportEntitlements?,
        val activationOptions : ActivationOptions?,
        val approvedSharingMethods : List<String>?,
    )

    data class EventNotificationData (
        val keyID: String,
        val version: String,
        val sharedKeysData: List<SharedKeyData>,
        val vehicleAttestation: String?
    )

    /**
     * execute reads responseHeader, brand, model, decryptUiBundle and
     * decryptVehicleMobilizationData. The encrypted DTO fields are parsed but not decrypted here.
     */
    data class TrackKeyResponse (
        val responseHeader: ResponseHeaderObject,
        val uiBundle: EncryptedDataDto,
        val vehicleMobilizationData: EncryptedDataDto?,
        val eventType: String?,
        val eventData: EventData?,
        val brand: String,
        val model: String,
        val decryptUiBundle: UiBundle?,
        val decryptVehicleMobilizationData: VehicleMobilizationData?,
        val decryptEventData: EventNotificationData?
    )

    /**
     * Top-level JSON shape that Gson parses the post result into. When success is true but the
     * header status is not "200", execute returns an empty array instead of null.
     */
    data class TrackResponse(
        var success: Boolean,
        var data: TrackKeyResponse
    )

    /**
     * Hex strings sent only with OWNER requests; SHARED requests pass null here, so
     * createCakeyInfo gets null sharing data for them.
     */
    data class SharingData(
        val writeDataPayloadBeforeCreate: String,
        val dkaProtocolVersions : String,
        val longTermSharedSecret: String
    )

    /**
     * Plain, unencrypted vehicle metadata sent next to the encrypted payload. The four mailbox
     * sigBits entries land in slotIdentBmp, slotIdentLst, vehiclePropDat and keyAtt by position.
     */
    data class DkfCarKeyInfo(
        val vehicleId : String,
        val pairingType : Int,
        val address: String?,
        val slotIdentBmp : String?,
        val slotIdentLst: String?,
        val vehiclePropDat: String?,
        val keyAtt : String?,
        val endpointId : String?,
        val signalingOffset : Int,
        val attestation : String?,
        val vehicleName : String?,
        val sharingData : SharingData?,
        val bleIrk : String?,
        val bleIntro : String?,
        val bleMaster : String?,
        val slotId : String?,
        val vehicleBrandId :String?,
        val vehicleSupportType : Int
    )

    /**
     * JSON body of the post. execute always sends encryptionCertChain as an empty list, and
     * accountIdHash as the hex of HashUtil.digest over the CPLC.
     */
    data class TrackKeyRequest (
        val keyID: String,
        val keyType: String,
        val deviceType: String,
        val accountIdHash : String,
        val keyData : EncryptedDataDto,
        val autoMakerName: String,
        val encryptionCertChain : ArrayList<String>,
        val encryptionVersion: String,
        val encryptSsoId: String?,
        val dkfCarKeyInfo: DkfCarKeyInfo
    )

    /**
     * Relative path only; no host is part of this value.
     */
    override fun getUrl(): String {
        return "nfc/car-key/ccc/key/v1/track_key"
    }

    // Builds the cached key info from the endpoint and the track key result
    private fun createCakeyInfo(
        endpoint: CarKeyEndpoint,
        request: TrackKeyRequest,
        response: TrackKeyResponse
    ): QueryCarKeyInfoTask.CakeyInfo {
        // The !! holds because execute returns early when keyId is null, and createCakeyInfo is
        // only called after those checks.
        val keyId = endpoint.keyId?.toHexString()!!
        // Non-null only for OWNER requests, because the SHARED branch builds DkfCarKeyInfo with
        // null sharing data.
        val sharingData = request.dkfCarKeyInfo.sharingData?.let {
            QueryCarKeyInfoTask.SharingData(
                it.writeDataPayloadBeforeCreate,
                it.dkaProtocolVersions,
                it.longTermSharedSecret
            )
        }
        // The application context is needed to reach CarKeyUAManager, which supplies the user
        // authorization grace period for this hex keyId.
        val appContext: Context = AppUtil.getAppContext()
        return QueryCarKeyInfoTask.CakeyInfo(
            keyId,
            endpoint.endpointConfiguration.vehicleIdentifier.toHexString(),
            endpoint.mPairingType,
            endpoint.type,
            "WAIT_ACTIVATE",
            endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleAddress,
            ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[0]),
            ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[1]),
            ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[2]),
            ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[3]),
            endpoint.vehicleOemName!!,
            endpoint.endpointConfiguration.endpointIdentifier!!,
            endpoint.mailBoxMapping.signalingBitmapOffset,
            ByteUtils.toHex(endpoint.opaqueDKAttestation),
            endpoint.friendlyName,
            CarKeyUAManager.getOrCreateInstance(appContext)
                .getCarKeySettings(keyId)
                .userAuthorizationGracePeriod,
            endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mPeerBleIrk?.toHexString(),
            endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleIntroKey?.toHexString(),
            endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleOobKey?.toHexString(),
            if (endpoint.type == "SHARED") {
                // For SHARED keys this is the slot hex saved before execute replaced initKeySlot
                // with the online slot. Other types use initKeySlot as it is now, which may
                // already hold the online slot identifier.
                endpoint.mTempSlotId
            } else endpoint.endpointConfiguration.initKeySlot?.toHexString(),
            endpoint.vehicleBrandId,
            CarKeyEndpoint.getVehicleSupportType(endpoint.deviceConfiguration.wirelessCapConfiguration),
            response.brand,
            response.model,
            "",
            sharingData,
            endpoint.mActivationRequired,
            endpoint.mActivationOptions,
            endpoint.mSharedKeyList,
            endpoint.mOnlineSlotId,
            null,
            null
        )
    }

    /**
     * Runs the whole track-key exchange for one endpoint and mutates it along the way. It returns
     * null when a precondition, certificate step, post, parse or required reply field fails.
     */
    fun execute(endpoint: CarKeyEndpoint): ByteArray? {
        val mLogger = Logger2.instance

        // These fields are dereferenced later with !!, so this guard is what keeps those
        // assertions from throwing.
        if (endpoint.keyId == null || endpoint.endpointCert == null || endpoint.opaqueDKAttestation == null
            || endpoint.vehicleOemName == null) {
            mLogger.logError(TAG, "Input param not right, track key failed")
            return null
        }

        if (endpoint.mSsoid == null || endpoint.friendlyName == null) {
            mLogger.logError(TAG, "ssoid or friendly name null, track key failed")
            return null
        }

        // Checked before the first certificate query, so no network task starts while offline.
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            mLogger.logError(TAG, "netWork is disconnected")
            return null
        }

        //获取厂商CA
        val vehicleCaCert = ConfigureManager.getVehicleCaByType(endpoint.vehicleOemName!!, 2)
        // The locally configured CA is preferred. Only when its encoding is missing is it fetched
        // from the server with the OEM name and the hex vehicle identifier.
        var instanceCaEncoded: ByteArray? = vehicleCaCert?.encoded
        if (instanceCaEncoded == null) {
            val caCertTask = QueryCertNetTask()
            val caCert = caCertTask.execute(endpoint.vehicleOemName, 7,
                ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier))
            instanceCaEncoded = caCert?.encoded
            if (instanceCaEncoded == null) {
                mLogger.logError(TAG, "instance ca cert is null, return")
                return null
            }
        }

        //将CA证书和端点证书变为X509Certificate格式
        var instanceCaCert: X509Certificate?
        var endpointCertSigned : X509Certificate?
        try {
            // Both byte arrays must parse as X.509. Any exception here, including a cast failure,
            // ends the track with null.
            instanceCaCert = CertificateFactory.getInstance("X.509").generateCertificate(
                ByteArrayInputStream(instanceCaEncoded)
            ) as X509Certificate
            val certFactory: CertificateFactory =
                CertificateFactory.getInstance("X.509")
            endpointCertSigned = certFactory.generateCertificate(
                ByteArrayInputStream(endpoint.endpointCert)
            ) as X509Certificate
        } catch (e: Exception) {
            mLogger.logError(TAG, "transition cert to x509 failed")
            return null
        }
        mLogger.logDebug(TAG, "instance ca cert signed = " + instanceCaCert)
        mLogger.logDebug(TAG, "endpoint cert signed = " + endpointCertSigned)
        mLogger.logDebug(TAG, "opaque attestation = " + ByteUtils.toHex(endpoint.opaqueDKAttestation))

        // Same pattern as the CA: use local configuration first, and query the server only when
        // nothing is configured.
        var vehicleEncCert: Certificate? = ConfigureManager.getVehicleCaByType(
            endpoint.vehicleOemName!!, 4)
        if (vehicleEncCert == null) {
            val encCertTask = QueryCertNetTask()
            vehicleEncCert = encCertTask.execute(
                endpoint.vehicleOemName, 3,
                ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier))

            if (vehicleEncCert == null) {
                mLogger.logError(TAG, "get vehicle oem enc pk failed, return")
                return null
            }
        }

        mLogger.logDebug(TAG, "vehicle oem enc cert = " + vehicleEncCert)
        // The cast assumes an EC key; any other key type throws here, because this line is outside
        // a try block.
        val vehicleEncPks = vehicleEncCert.publicKey as ECPublicKey

        // The task's return value is discarded. Only ConfigureManager.getPublicKey() is checked
        // afterwards, so this call matters only if it fills that field.
        if (ConfigureManager.getPublicKey() == null) {
            val pkTask = QueryCertNetTask()
            pkTask.execute(endpoint.vehicleOemName, 9,
                ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier))
        }

        // Reads the value again after the fetch attempt, so a failed or empty fetch ends the track
        // here.
        if (ConfigureManager.getPublicKey() == null) {
            mLogger.logError(TAG, "device enc pk is null, return")
            return null
        }
        val deviceEncPk = ConfigureManager.getPublicKey()!!
        // These encoded bytes become the 5F49 element in both payload layouts.
        val deviceEncPkByte = CertificateHelper.encodePublicKey(deviceEncPk)
        mLogger.logDebug(TAG, "device enc pk is = " + ByteUtils.toHex(deviceEncPkByte))

        // Only the low byte matters. With 1, an encryption attestation is required in the payload
        // and a slot id, mailbox data and ephemeral key in the reply. With 3, only the slot id is
        // required. For example, 0x03 skips this check and the attestation element.
        val configFlags = endpoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig
        mLogger.logDebug(TAG, "token and slot id config: ${configFlags?.toInt()?.and(0xFF)}")
        // Checked before any payload is built, so the !! on encryptionAttestation in both branches
        // cannot fail.
        if (configFlags != null && (configFlags.toInt().and(0xFF) == 1) && endpoint.encryptionAttestation == null) {
            mLogger.logError(TAG, "token retrieved online but encryption attestation null")
            return null
        }
        var request: TrackKeyRequest? = null
        if (endpoint.type == "OWNER") {

            //转换为TLV
            val fIDTlvElementList = TlvElementList(
                mutableListOf(
                    //实例CA证书的TLV 标签是0x7F22
                    TlvElement(ByteUtils.hexToBytes("7F22"), instanceCaEncoded),
                    //端点证书的TLV 标签是0x7F24
                    TlvElement(ByteUtils.hexToBytes("7F24"), endpoint.endpointCert!!)
                )
            )

            // Inserted after the two certificates and before D5, so the position of every later
            // element depends on this flag.
            configFlags?.let {
                if ((it.toInt() and 0xFF) == 1) {
                    fIDTlvElementList.add(TlvElement(endpoint.encryptionAttestation!!, 0))
                }
            }

            // The OWNER order is 7F22, 7F24, an optional attestation, D5 with the opaque
            // attestation, D3 with the UTF-8 friendly name, 5F49, then DA, all wrapped in 7F3E.
            fIDTlvElementList.add(TlvElement(ByteUtils.hexToBytes("D5"), endpoint.opaqueDKAttestation!!))
            fIDTlvElementList.add(TlvElement(ByteUtils.hexToBytes("D3"), endpoint.friendlyName!!.toByteArray()))
            //add Enc PK
            fIDTlvElementList.add(TlvElement(ByteUtils.hexToBytes("5F49"), deviceEncPkByte))
            //add protocol version
            fIDTlvElementList.add(TlvElement(ByteUtils.hexToBytes("DA"),
                TlvTags.getEncryptionVersion().toByteArray(Charsets.UTF_8)))

            //编码成TLV格式
            val fIDdata =
                TlvElement(ByteUtils.hexToBytes("7F3E"), fIDTlvElementList).encode()
            mLogger.logDebug(TAG, "data unencrypted = " + ByteUtils.toHex(fIDdata))

            //使用ecdh算法进行加解密
            //生成本地密钥对
            val ecKeyPair = CertificateHelper.generateKeyPair2()
            val localSpecificEcDhSk = ecKeyPair.getPrivate() as ECPrivateKey
            val localSpecificEcDhSkByte: ByteArray =
                CertificateHelper.encodePrivateKey(localSpecificEcDhSk)
            val localSpecificEcDhPk = ecKeyPair.getPublic() as ECPublicKey
            val localSpecificEcDhPkByte: ByteArray =
                CertificateHelper.encodePublicKey(localSpecificEcDhPk)
            val remoteStaticEcDhPkByte: ByteArray =
                CertificateHelper.encodePublicKey(vehicleEncPks)

            mLogger.logDebug(TAG, "local pk = " + ByteUtils.toHex(localSpecificEcDhPkByte) +
                ", remote pk = " + ByteUtils.toHex(remoteStaticEcDhPkByte))

            val ecdhKE = EcdhKeyExchange(
                localSpecificEcDhSkByte, localSpecificEcDhPkByte,
                remoteStaticEcDhPkByte)

            // EcdhKeyExchange derives its key from the local private key and the vehicle static
            // public key. The ciphertext is sent in Base64.
            val fIDdata_encrypted = ecdhKE.encrypt(fIDdata)
            mLogger.logDebug(TAG, "encrypted data = " + org.bouncycastle.util.encoders.Base64.toBase64String(fIDdata_encrypted))

            val cplc = ConfigUtil.getCplc()

            // The digest of the CPLC is sent as accountIdHash, so it depends on the device CPLC
            // and not on the account.
            val cplcSha256 = HashUtil.digest(cplc)
            mLogger.logDebug(TAG, "cplc = " + ByteUtils.toHex(cplc) + "account id hash = " + ByteUtils.toHex(cplcSha256))

            val vehicleEncryptCertChainArray = ArrayList<String>()

            val writeDataPayloadBeforeCreate = ByteUtils.toHex(endpoint.mWriteDataPayloadBeforeCreate)
            val dkaProtocolVersions = ByteUtils.toHex(endpoint.mDkaProtocolVersions)
            // Takes the entry at index 3 of the encryptor keys. The safe calls make it null when
            // the encryptor or its key list is absent.
            val longTermSharedSecret = ByteUtils.toHex(endpoint.telnozaTwoEncryptor?.getKeys()?.get(3))
            mLogger.logDebug(TAG, "writeDataPayloadBeforeCreate = $writeDataPayloadBeforeCreate, " +
                    "dkaProtocolVersions = $dkaProtocolVersions")

            val vehicleSupportType =
                CarKeyEndpoint.getVehicleSupportType(endpoint.deviceConfiguration.wirelessCapConfiguration)
            mLogger.logDebug(TAG, "vehicleSupportType = $vehicleSupportType")

            // The arguments are positional and must follow the DkfCarKeyInfo field order exactly.
            // Swapping the sigBits indexes would swap the fields silently.
            val dkfCarKeyInfo = TrackKeyNetTask.DkfCarKeyInfo (
                ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier),
                endpoint.mPairingType,
                endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleAddress,
                ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[0]),
                ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[1]),
                ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[2]),
                ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[3]),
                endpoint.endpointConfiguration.endpointIdentifier,
                endpoint.mailBoxMapping.signalingBitmapOffset,
                ByteUtils.toHex(endpoint.opaqueDKAttestation),
                endpoint.friendlyName,
                TrackKeyNetTask.SharingData(
                    writeDataPayloadBeforeCreate,
                    dkaProtocolVersions,
                    longTermSharedSecret
                ),
                endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mPeerBleIrk?.toHexString(),
                endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleIntroKey?.toHexString(),
                endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleOobKey?.toHexString(),
                endpoint.endpointConfiguration.initKeySlot?.toHexString(),
                endpoint.vehicleBrandId,
                vehicleSupportType
            )

            // The encryption version appears both inside keyData and as a top-level field, and
            // both come from TlvTags.getEncryptionVersion().
            request = TrackKeyRequest(
                ByteUtils.toHex(endpoint.keyId),
                endpoint.type,
                "PHONE",
                ByteUtils.toHex(cplcSha256),
                EncryptedDataDto(
                    TlvTags.getEncryptionVersion(),
                    ByteUtils.toHex(localSpecificEcDhPkByte),
                    ByteUtils.toHex(HashUtil.digest(CertificateHelper.encodePublicKey(vehicleEncPks))),
                    org.bouncycastle.util.encoders.Base64.toBase64String(fIDdata_encrypted)
                ),
                endpoint.vehicleOemName!!,
                vehicleEncryptCertChainArray,
                TlvTags.getEncryptionVersion(),
                endpoint.mSsoid!!,
                dkfCarKeyInfo
            )
        } else if (endpoint.type == "SHARED") {
            // The SHARED layout differs from OWNER: the opaque attestation goes first as a
            // pre-built element, the certificates come in reverse order (7F24 before 7F22), there
            // is no friendly name, and the wrapper tag is 7F38.
            val friendTrackingAndOnlineDeliveryTlvList = TlvElementList(
                mutableListOf(
                    TlvElement(endpoint.opaqueDKAttestation!!, 0),
                    TlvElement(ByteUtils.hexToBytes("7F24"), endpoint.endpointCert!!),
                    TlvElement(ByteUtils.hexToBytes("7F22"), instanceCaEncoded)
                )
            )

            configFlags?.let {
                if ((it.toInt() and 0xFF) == 1) {
                    friendTrackingAndOnlineDeliveryTlvList.add(TlvElement(endpoint.encryptionAttestation!!, 0))
                }
            }
            //add Enc PK
            friendTrackingAndOnlineDeliveryTlvList.add(TlvElement(ByteUtils.hexToBytes("5F49"), deviceEncPkByte))
            friendTrackingAndOnlineDeliveryTlvList.add(TlvElement(ByteUtils.hexToBytes("DA"),
                TlvTags.getEncryptionVersion().toByteArray(Charsets.UTF_8)))
            mLogger.logDebug(TAG, "friendTrackingAndOnlineDeliveryTlvList = $friendTrackingAndOnlineDeliveryTlvList")
            //添加数据封装TLV
            val data = TlvElement(ByteUtils.hexToBytes("7F38"), friendTrackingAndOnlineDeliveryTlvList).encode()
            mLogger.logDebug(TAG, "data unencrypted = " + ByteUtils.toHex(data))

            //使用ecdh算法进行加解密
            //生成本地密钥对
            val ecKeyPair = CertificateHelper.generateKeyPair2()
            val localSpecificEcDhSk = ecKeyPair.getPrivate() as ECPrivateKey
            val localSpecificEcDhSkByte: ByteArray =
                CertificateHelper.encodePrivateKey(localSpecificEcDhSk)
            val localSpecificEcDhPk = ecKeyPair.getPublic() as ECPublicKey
            val localSpecificEcDhPkByte: ByteArray =
                CertificateHelper.encodePublicKey(localSpecificEcDhPk)
            val remoteStaticEcDhPkByte: ByteArray =
                CertificateHelper.encodePublicKey(vehicleEncPks)

            mLogger.logDebug(TAG, "local pk = " + ByteUtils.toHex(localSpecificEcDhPkByte) +
                ", remote pk = " + ByteUtils.toHex(remoteStaticEcDhPkByte))

            val ecdhKE = EcdhKeyExchange(
                localSpecificEcDhSkByte, localSpecificEcDhPkByte,
                remoteStaticEcDhPkByte)

            val fIDdata_encrypted = ecdhKE.encrypt(data)
            mLogger.logDebug(TAG, "encrypted data = " + org.bouncycastle.util.encoders.Base64.toBase64String(fIDdata_encrypted))

            val cplc = ConfigUtil.getCplc()

            val cplcSha256 = HashUtil.digest(cplc)
            mLogger.logDebug(TAG, "cplc = " + ByteUtils.toHex(cplc) + "account id hash = " + ByteUtils.toHex(cplcSha256))

            val vehicleEncryptCertChainArray = ArrayList<String>()
            val vehicleSupportType =
                CarKeyEndpoint.getVehicleSupportType(endpoint.deviceConfiguration.wirelessCapConfiguration)
            mLogger.logDebug(TAG, "vehicleSupportType = $vehicleSupportType")
            // Same metadata as OWNER except the sharing data, which is null here.
            val dkfCarKeyInfo = TrackKeyNetTask.DkfCarKeyInfo (
                ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier),
                endpoint.mPairingType,
                endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleAddress,
                ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[0]),
                ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[1]),
                ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[2]),
                ByteUtils.toHex(endpoint.mailBoxMapping.sigBits[3]),
                endpoint.endpointConfiguration.endpointIdentifier,
                endpoint.mailBoxMapping.signalingBitmapOffset,
                ByteUtils.toHex(endpoint.opaqueDKAttestation),
                endpoint.friendlyName,
                null,
                endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mPeerBleIrk?.toHexString(),
                endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleIntroKey?.toHexString(),
                endpoint.deviceConfiguration.wirelessCapConfiguration.mWccConfiguration.mBleOobKey?.toHexString(),
                endpoint.endpointConfiguration.initKeySlot?.toHexString(),
                endpoint.vehicleBrandId,
                vehicleSupportType
            )

            request = TrackKeyRequest(
                ByteUtils.toHex(endpoint.keyId),
                endpoint.type,
                "PHONE",
                ByteUtils.toHex(cplcSha256),
                EncryptedDataDto(
                    TlvTags.getEncryptionVersion(),
                    ByteUtils.toHex(localSpecificEcDhPkByte),
                    ByteUtils.toHex(HashUtil.digest(CertificateHelper.encodePublicKey(vehicleEncPks))),
                    org.bouncycastle.util.encoders.Base64.toBase64String(fIDdata_encrypted)
                ),
                endpoint.vehicleOemName!!,
                vehicleEncryptCertChainArray,
                TlvTags.getEncryptionVersion(),
                endpoint.mSsoid!!,
                dkfCarKeyInfo
            )
        }

        // Serialised with the explicit class so the field names of TrackKeyRequest become the JSON
        // keys. The log line below is compiled out while DBG is false.
        val requestStr = Gson().toJson(request,
            TrackKeyRequest::class.java)
        if (DBG) mLogger.infoLong(TAG, "request json = $requestStr, end")

        val postResult = post(requestStr)
        // An empty post result is treated as a transport failure and returns null.
        if (postResult.isEmpty()) {
            mLogger.logError(TAG, "TrackKey postResult failed!!")
            return null
        }

        val response : TrackKeyNetTask.TrackResponse
        try {
            // Malformed JSON returns null; the raw result is logged to help diagnose it.
            response = Gson().fromJson(postResult,
                TrackKeyNetTask.TrackResponse::class.java)
        } catch (e: Exception) {
            mLogger.logError(TAG, "decode response failed, post result = $postResult")
            return null
        }
        mLogger.infoLong(TAG, "response json = $postResult, end")
        // Example: success true with statusCode "403" returns an empty array, while success false
        // returns null, so callers can tell a rejected request from a failed call.
        if ((!response.success) || (!response.data.responseHeader.statusCode.equals("200"))) {
            mLogger.logError(TAG, "response is null or not success")
            return if (response.success) {
                ByteArray(0)
            } else {
                null
            }
        }
        // Required for every type, because the returned TLV is built from its ktsSignature.
        if (response.data.decryptUiBundle == null) {
            mLogger.logError(TAG, "decryptUiBundle is null")
            return null
        }
        if (endpoint.type == "OWNER") {
            val decryptUiBundle = response.data.decryptUiBundle!!
            // Example: activationRequired null, sharingPasswordRequired true and a list of ["A"]
            // gives true. Either flag true with a null list gives false, which keeps the !! on the
            // next line from failing.
            endpoint.mActivationRequired =
                (decryptUiBundle.activationRequired == true || decryptUiBundle.sharingPasswordRequired == true) &&
                        (decryptUiBundle.activationOptions?.activationOptionsList != null)
            if (endpoint.mActivationRequired) {
                endpoint.mActivationOptions = decryptUiBundle.activationOptions!!.activationOptionsList!!
            }
            // By this point the activation fields are already written, so returning null here
            // leaves the endpoint partly updated.
            if (decryptUiBundle.supportedEntitlements == null) {
                mLogger.logError(TAG, "supported entitlements is null")
                return null
            }
            // Each value is added to whatever mSupportedEntitlements already holds; the set is not
            // cleared first.
            for (entry in decryptUiBundle.supportedEntitlements!!.entitlements) {
                endpoint.mSupportedEntitlements = endpoint.mSupportedEntitlements.plus(entry.value)
            }
            mLogger.logDebug(TAG, "activation required: ${endpoint.mActivationRequired}, " +
                    "activation options: ${endpoint.mActivationOptions}, " +
                    "supported entitlements: ${endpoint.mSupportedEntitlements}")
        }

        // Because && binds tighter than ||, this reads as a non-null flag equal to 1 or to 3.
        if (configFlags != null && (configFlags.toInt().and(0xFF) == 0x01)
            || configFlags != null && (configFlags.toInt().and(0xFF) == 0x03)) {
            if (response.data.decryptVehicleMobilizationData?.slotIdentifier == null) {
                mLogger.logError(TAG, "slot id or token retrieved online, but slot id in decrypt vehicle mobilizationData is null")
                return null
            }
            // The old slot is saved as hex before it is overwritten; createCakeyInfo reads it back
            // for SHARED keys.
            endpoint.mTempSlotId = ByteUtils.toHex(endpoint.endpointConfiguration.initKeySlot)
            endpoint.endpointConfiguration.initKeySlot = ByteUtils.hexToBytes(response.data.decryptVehicleMobilizationData!!.slotIdentifier!!)
            endpoint.mOnlineSlotId = response.data.decryptVehicleMobilizationData!!.slotIdentifier
            // The slot id has already been replaced before these checks, so a missing mailbox or
            // key here leaves the endpoint with the new slot id but without the token data.
            if (configFlags.toInt().and(0xFF) == 0x01) {
                if (response.data.decryptVehicleMobilizationData!!.confidentialMailboxData == null) {
                    mLogger.logError(TAG, "token retrieved online, but token or epk in decrypt vehicle mobilizationData is null")
                    return null
                }
                if (response.data.decryptVehicleMobilizationData!!.ephemeralPublicKey == null) {
                    mLogger.logError(TAG, "token retrieved online, but token or epk in decrypt vehicle mobilizationData is null")
                    return null
                }
                // Both values arrive as hex strings and are stored as raw bytes.
                endpoint.confidentialMailboxData =
                    ByteUtils.hexToBytes(response.data.decryptVehicleMobilizationData!!.confidentialMailboxData!!)
                endpoint.ephemeralPublicKey =
                    ByteUtils.hexToBytes(response.data.decryptVehicleMobilizationData!!.ephemeralPublicKey!!)
            }
        }

        //将车型和品牌写入endpoint，并缓存车钥匙信息
        endpoint.mVehicleModel = response.data.model
        endpoint.mVehicleBrand = response.data.brand
        val task = QueryCarKeyInfoTask()

        val gson = Gson()
        // Any exception from the query falls back to a record built locally from this reply. The
        // !! on request holds only for the OWNER and SHARED branches, which are the two that
        // assign it.
        val cakeyInfo = runCatching {
            //获取task的execute返回值
            val infoResponse = task.execute()
            //data是List<CakeyInfo>，根据item.keyId找到与当前endpoint.keyId匹配的数据
            val cakeyInfo: QueryCarKeyInfoTask.CakeyInfo? = infoResponse?.data?.firstOrNull {
                // The match compares the endpoint keyId in hex with the keyId string of each
                // record and takes the first hit.
                ByteUtils.toHex(endpoint.keyId) == it.keyId
            }
            if (cakeyInfo != null) {
                // cardImgUrl is set only when the server already knows this key; locally built
                // records leave the endpoint value unchanged.
                endpoint.cardImgUrl = cakeyInfo.cardImgUrl
                mLogger.logDebug(TAG, "cardImgUrl: ${cakeyInfo.cardImgUrl}")
                cakeyInfo
            } else {
                //未匹配到数据时，根据trackKey结果构建
                createCakeyInfo(endpoint, request!!, response.data)
            }
        }.getOrElse {
            //根据trackKey结果构建
            createCakeyInfo(endpoint, request!!, response.data)
        }

        // Whichever source produced the record, it is cached as JSON under its own keyId.
        task.saveOkHttpCache(cakeyInfo.keyId, gson.toJson(cakeyInfo))
        mLogger.logError(TAG, "endPoint.vehicleBrandId = ${endpoint.vehicleBrandId}")
        val uiBundle = response.data.decryptUiBundle!!
        // The result is one TLV with tag 45 around the hex-decoded ktsSignature bytes; any other
        // reply data reaches the caller only through the mutated endpoint.
        return TlvElementList(mutableListOf(
            TlvElement(
                ByteUtils.hexToBytes("45"),
                ByteUtils.hexToBytes(uiBundle.ktsSignature),
            )
        )).encode()
    }
}
