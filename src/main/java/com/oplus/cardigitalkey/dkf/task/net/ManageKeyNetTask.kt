/*
 * Sends one key-management action for a car key to the server as a JSON POST and reports whether
 * the server accepted it. execute first checks the key id and the network. For an owner-initiated
 * termination it rebuilds the signed termination request as TLV, encrypts it with an ECDH exchange
 * against the vehicle OEM encryption public key, and attaches the result to the request. That
 * action then goes to the server as a plain terminate. The nested data classes are the JSON shapes
 * that Gson writes and reads.
 */
package com.oplus.cardigitalkey.dkf.task.net

import app.carkey.crypto.CertificateHelper
import com.google.gson.Gson
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.HashUtil
import com.oplus.cardigitalkey.utils.EcdhKeyExchange
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import org.bouncycastle.util.encoders.Base64
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

class ManageKeyNetTask : BasicNetTask() {

    companion object {
        /**
         * These strings are sent as the request's action field. ACT_OWNER_TERMINATE is the
         * exception: execute sends ACT_TERMINATE in its place and uses it only to decide whether
         * to build the encrypted termination payload.
         */
        public const val ACT_ACTIVATE = "ACTIVATE"
        public const val ACT_SUSPEND = "SUSPEND"
        public const val ACT_RESUME = "RESUME"
        public const val ACT_TERMINATE = "TERMINATE"
        public const val ACT_OWNER_TERMINATE = "OWNER_TERMINATE"   //remote device terminate
        public const val ACT_DELETE = "DELETED"

        private const val DBG = false
        private const val TAG = "ManageKeyNetTask"
    }

    override fun getUrl(): String {
        return "nfc/car-key/ccc/key/v1/manager_key"
    }

    /**
     * Returns true only when the response has success set and the header statusCode "200". It
     * returns false on a null keyId, no network, missing owner-terminate inputs, a failed
     * certificate lookup, an empty post result or unparseable JSON. unsignedData, signedData and
     * vehicleOemCertId are read only for ACT_OWNER_TERMINATE.
     */
    public fun execute(keyId: ByteArray?,
                       sessionId: String?,
                       action: String,
                       terminationAttestation: String?,
                       vehicleOEMProprietaryData: String?,
                       vehicleOemCertId: String?,
                       unsignedData: ByteArray?,
                       signedData: ByteArray?
                       ): Boolean {

        if (keyId == null) {
            Logger2.error(TAG, "Basic input param null, manage key failed")
            return false
        }
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return false
        }

        Logger2.debug(TAG, "terminationAttestation = " + terminationAttestation)
        Logger2.debug(TAG, "vehicleOEMProprietaryData = " + vehicleOEMProprietaryData)
        var remoteTerminationRequestOwnerDevice: EncryptedDataDto? = null
        // Every other action leaves remoteTerminationRequestOwnerDevice null, so the request
        // carries no device termination payload.
        when (action) {
            ACT_OWNER_TERMINATE -> {
                if (unsignedData != null && signedData != null && vehicleOemCertId != null) {

                    // The digest of the unsigned bytes goes into the tag 58 element of the rebuilt
                    // signature block.
                    val dataHash = HashUtil.digest(unsignedData)
                    val tlvs = TlvElementList(signedData)
                    Logger2.debug(TAG, "sign result tlv = $tlvs")
                    var cardSignature: ByteArray? = null
                    var remoteEphemeralPubKey: ByteArray? = null
                    var remoteStaticPkEnc: ByteArray? = null
                    // Tags other than 92, 9E and 5D are ignored. If a tag repeats, the last value
                    // wins.
                    for (tlv in tlvs.getElementList()) {
                        if (tlv.tag contentEquals ByteUtils.intsToBytes(0x92)) {
                            cardSignature = tlv.value
                        } else if (tlv.tag contentEquals ByteUtils.intsToBytes(0x9E)) {
                            remoteEphemeralPubKey = tlv.value
                        } else if (tlv.tag contentEquals ByteUtils.intsToBytes(0x5D)) {
                            remoteStaticPkEnc = tlv.value
                        }
                    }
                    if (remoteEphemeralPubKey == null || cardSignature == null || remoteStaticPkEnc == null) {
                        Logger2.error(TAG, "sign result wrong, return")
                        return false
                    }
                    //build tlv
                    val signTlvElements = mutableListOf<TlvElement>(
                        TlvElement(ByteUtils.hexToBytes("41"), ByteUtils.hexToBytes("01")),
                        TlvElement(ByteUtils.hexToBytes("92"), cardSignature),
                        TlvElement(ByteUtils.hexToBytes("5D"), remoteStaticPkEnc),
                        TlvElement(ByteUtils.hexToBytes("58"), dataHash),
                        TlvElement(ByteUtils.hexToBytes("93"), ByteUtils.hexToBytes("FC6F4C17")),

                    )

                    // Elements are encoded in list order, so the order above fixes the byte layout
                    // of the signature block.
                    val signedTlv = TlvElementList(signTlvElements)
                    val tlvValue = signedTlv.encode()

                    // The bytes are laid out as unsignedData, then the encoded signature TLVs,
                    // then a 9E element holding the remote ephemeral public key. This local value
                    // shadows the signedData parameter for the rest of the branch.
                    val signedData = (unsignedData + tlvValue).let {
                        it + TlvElement(ByteUtils.hexToBytes("9E"), remoteEphemeralPubKey).encode()
                    }
                    // Everything is wrapped in a single 7F40 element. Its encoded bytes are the
                    // plaintext that EcdhKeyExchange encrypts below.
                    val remoteTerminationRequestDecode =
                        TlvElement(ByteUtils.hexToBytes("7F40"), signedData)
                    Logger2.debug(TAG, "remoteTerminationRequestOwnerDevice tlv = $remoteTerminationRequestDecode")

                    // The configured certificate is tried first, and QueryCertNetTask is called
                    // only when it is null. The also block returns false from execute when the
                    // query also yields null, so the !! below only ever sees a non-null
                    // certificate.
                    val vehicleOemEncPrivateKeyId =
                        ConfigureManager.getVehicleCaByType(vehicleOemCertId, 4)
                    val vehicleOemEncPk = vehicleOemEncPrivateKeyId ?: QueryCertNetTask().execute(
                        vehicleOemCertId, 3, null).also {
                        if (vehicleOemEncPrivateKeyId == null && it == null) {
                            Logger2.error(TAG, "get vehicle oem enc pk failed, return")
                            return false
                        }
                    }
                    Logger2.debug(TAG, "vehicle oem enc cert = $vehicleOemEncPk" )
                    val vehicleOemEncPublicKey = vehicleOemEncPk!!.publicKey as ECPublicKey

                    //to get local temp keyPair
                    val tmpKeyPair = CertificateHelper.generateKeyPair2()
                    // A fresh key pair is generated on every call. Its encoded private and public
                    // keys, plus the encoded OEM public key, are the three inputs to
                    // EcdhKeyExchange.
                    val privateKey = tmpKeyPair.private as ECPrivateKey
                    val localTmpKeyPrivate = CertificateHelper.encodePrivateKey(privateKey)
                    val localTmpKeyP = tmpKeyPair.public as ECPublicKey
                    val localTmpPublicKey = CertificateHelper.encodePublicKey(localTmpKeyP)
                    val remoteKey = CertificateHelper.encodePublicKey(vehicleOemEncPublicKey)
                    Logger2.debug(TAG, "local pk = ${ByteUtils.toHex(localTmpPublicKey)}, remote pk = ${ByteUtils.toHex(remoteKey)}")

                    // do encrypt
                    val enc = Base64.toBase64String(EcdhKeyExchange(localTmpKeyPrivate, localTmpPublicKey, remoteKey).encrypt(remoteTerminationRequestDecode.encode()))
                    Logger2.debug(TAG, "encrypted data = $enc")

                    // In ECDH the holder of the OEM private key needs this ephemeral public key to
                    // derive the same shared secret, so it is sent in hex alongside the
                    // ciphertext.
                    val localTmpPublicKeyHex = ByteUtils.toHex(localTmpPublicKey)
                    // Hashes the same encoding of the OEM public key that was passed to
                    // EcdhKeyExchange as remoteKey.
                    val hashKey = HashUtil.digest(CertificateHelper.encodePublicKey(vehicleOemEncPublicKey))
                    val publicKeyHash = ByteUtils.toHex(hashKey)
                    remoteTerminationRequestOwnerDevice = EncryptedDataDto(
                        TlvTags.getVersion(),
                        localTmpPublicKeyHex, publicKeyHash, enc)
                } else {
                    Logger2.error(TAG, "Try to terminate shared key but data null, manage key failed")
                    return false
                }
            }
        }

        // Both ACT_TERMINATE and ACT_OWNER_TERMINATE reach the server as TERMINATE. Only the
        // presence of the encrypted payload tells them apart.
        val manageKeyAction = if (action == ACT_OWNER_TERMINATE) {
            ACT_TERMINATE
        } else {
            action
        }
        val request = ManageKeyRequest(
            ByteUtils.toHex(keyId),
            manageKeyAction,
            terminationAttestation,
            vehicleOEMProprietaryData,
            remoteTerminationRequestOwnerDevice,
            null)
        Logger2.debug(TAG, "POST REQUEST = $request")

        // Gson uses the ManageKeyRequest property names as JSON keys. With a default Gson
        // instance, null properties are left out of the JSON.
        val requestJson = Gson().toJson(request, ManageKeyRequest::class.java)
        Logger2.debug(TAG, "request json = $requestJson")
        val postResult = post(requestJson)
        // An empty string from post is treated as a failed request.
        if (postResult.isEmpty()) {
            Logger2.error(TAG, "ManageKey postResult failed!!")
            return false
        }
        Logger2.debug(TAG, "response json = $postResult")


        val response = try {
            Gson().fromJson(postResult, ManageResponse::class.java)
        } catch (e: Exception) {
            Logger2.error(TAG, "decode response failed, post result = $postResult")
            return false
        }

        // This runs before the success check. For example, a resume response with status 1 and
        // statusCode "500" still marks the local endpoint STATUS_ACTIVE, and then execute returns
        // false.
        if (manageKeyAction == ACT_RESUME) {
            if (response.data?.status == 1) {
                Logger2.debug(TAG, "shared key status is already activated")
                CarKeyEndpointManager.getEndpoint(ByteUtils.toHex(keyId))?.status =
                    "STATUS_ACTIVE"
            }
        }
        // The statusCode is compared as the string "200", so a numeric or differently formatted
        // code counts as failure.
        if (response.success && response.data.responseHeader.statusCode == "200") {
            // Only a successful activation sets the cache entry for this key, keyed by its hex id,
            // to "SUC".
            if (action == ACT_ACTIVATE) {
                QueryCarKeyInfoTask.OkHttpCacheInterceptor.instance.updateOkHttpCacheStatus(keyId.toHexString(), "SUC")
            }
            return true
        }
        val subStatusCode = response.data?.responseHeader?.statusCode
        Logger2.error(TAG, "response is null or not success $subStatusCode")
        return false
    }

    /**
     * Holds the version from TlvTags, the hex ephemeral public key, the hex hash of the OEM public
     * key, and the Base64 ciphertext.
     */
    data class EncryptedDataDto(val version: String, val ephemeralPublicKey: String, val publicKeyHash: String, val data: String)

    /**
     * execute always passes null for serverRemoteTerminationRequest.
     */
    data class ManageKeyRequest(val keyID: String,
                                val action: String,
                                val terminationAttestation: String?,
                                val vehicleOEMProprietaryData: String?,
                                val deviceRemoteTerminationRequest: EncryptedDataDto?,
                                val serverRemoteTerminationRequest: String?,
                                )

    data class ManageKeyResponse(val statusCode: String, val subStatusCode: String, val statusMessage: String)
    /**
     * status is read only when the action is resume, where 1 means the shared key is already
     * active.
     */
    data class ResponseHeader(val responseHeader: ManageKeyResponse, var status: Int?)

    /**
     * Top-level response. Both success and data.responseHeader.statusCode must match for execute
     * to return true.
     */
    data class ManageResponse(var success: Boolean, var data: ResponseHeader)
}
