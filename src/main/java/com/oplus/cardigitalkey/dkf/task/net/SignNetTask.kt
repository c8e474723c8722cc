/*
 * Produces an X.509 certificate for a given instance certificate, either by issuing it locally or
 * by requesting it from a signing server. When network signing is disabled in config, it loads a
 * CA certificate and a PKCS#8 EC private key from raw resources and issues the certificate through
 * CertificateHelper. Otherwise it posts a JSON body to the getUrl path through the inherited post
 * method, parses the reply as a SignResponse and hex-decodes its data field into a certificate.
 * Most failures are logged and end in a null result rather than an exception.
 */
package com.oplus.cardigitalkey.dkf.task.net

import com.jalrovik.utils.AppUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.R
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.RawResourceUtil
import app.carkey.crypto.CertificateHelper
import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.spec.KeySpec
import java.security.spec.PKCS8EncodedKeySpec

internal class SignNetTask : BasicNetTask() {

    companion object {
        private const val DBG = false
        private const val TAG = "SignNetTask"
    }

    data class SignRequest(
        var cplc: String,

        var certificateHexString: String,

        /**
         * oem名称
         */
        var automakerName: String
    )

    data class SignResponse(
        var success: Boolean,

        /**
         * X509证书
         */
        var data: String
    )

    fun execute(instanceCa: ByteArray, vehicleOemName: String): X509Certificate? {
        /**
         * When network signing is off, this branch always returns, so the network path below runs
         * only when signing is enabled.
         */
        if (!ConfigUtil.ConfigHelper.isNetworkSigningEnabled()) {
            return try {
                val certificateFactory = CertificateFactory.getInstance("X.509")
                //读取根证书
                var byteArray = RawResourceUtil.readRawResource(R.raw.device_oem_ca, AppUtil.getAppContext())
                val deviceOemCa = certificateFactory.generateCertificate(
                    ByteArrayInputStream(byteArray)
                ) as X509Certificate

                //读取根证书私钥
                var keyFactory = KeyFactory.getInstance("EC")
                byteArray = RawResourceUtil.readRawResource(R.raw.device_oem_ca_private_key, AppUtil.getAppContext())
                val privateKeySpec: KeySpec = PKCS8EncodedKeySpec(byteArray)
                // The resource must hold a PKCS#8-encoded EC key; a bad encoding or a failed cast
                // is caught below and yields null.
                val deviceOemCaPrivateKey = keyFactory.generatePrivate(privateKeySpec) as ECPrivateKey
                val x509Certificate = CertificateHelper.issueCertificate(deviceOemCa, deviceOemCaPrivateKey, instanceCa)
                // The verification result is only logged; the issued certificate is returned even
                // if verification reports false.
                Logger2.debug(TAG, "verify signed x509 instanca = ${CertificateHelper.verifyWithCaCertificate(deviceOemCa, x509Certificate)}")
                x509Certificate
            } catch (e: Exception) {
                // Any exception in local issuance, such as a missing resource, a bad key or a
                // failed issue, makes the method return null.
                e.printStackTrace()
                null
            }
        }
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.debug(TAG, "netWork is disconnected")
            return null
        }
        val gson = Gson()
        /**
         * The request body is built from this map, not from SignRequest, so it also carries the
         * numeric certificateType field that SignRequest lacks.
         */
        val requestParams = mapOf(
            "cplc" to ByteUtils.toHex(ConfigUtil.ConfigHelper.getCplc()),
            "certificateHexString" to ByteUtils.toHex(instanceCa),
            "certificateType" to 6,
            "automakerName" to vehicleOemName
        )
        val json = gson.toJson(requestParams)
        Logger2.debug(TAG, "sign request is  $json")
        val postResult = post(json)
        /**
         * An empty reply counts as a failed request, and nothing is parsed.
         */
        if (postResult.isEmpty()) {
            Logger2.error(TAG, "sign postResult failed!!")
            return null
        }
        Logger2.debug(TAG, "POST RESULT = $postResult")
        var signResponse: SignResponse
        try {
            // Only JsonSyntaxException is caught here; other parse outcomes fall through to the
            // success check.
            signResponse = gson.fromJson(postResult, SignResponse::class.java)
        } catch (e: JsonSyntaxException) {
            Logger2.error(TAG, "Json parsing failure")
            return null
        }
        var x509Certificate: X509Certificate? = null
        if (signResponse.success) {
            try {
                // data is read as a hex string of the certificate bytes; a decode or parse failure
                // leaves the result null.
                x509Certificate = CertificateHelper.parseCertificate(ByteUtils.hexToBytes(signResponse.data))
            } catch (e: Exception) {
                Logger2.error(TAG, "decode signed certificate failed")
            }
        } else {
            Logger2.error(TAG, "post failed")
        }
        return x509Certificate
    }

    /**
     * Relative endpoint path that the inherited post uses for the signing request.
     */
    override fun getUrl(): String {
        return "nfc/car-key/ccc/ca/v1/sign-cer"
    }
}
