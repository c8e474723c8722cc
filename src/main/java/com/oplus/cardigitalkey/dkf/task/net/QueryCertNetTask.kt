/*
 * Fetches vehicle-key certificates, either from a remote query endpoint or, when
 * ConfigUtil.isCertQueryUrl() is false, from certificates bundled as raw resources, and parses
 * them as X.509. The single-type execute returns one certificate to its caller. The
 * CarKeyPublicData overload fills that object and ConfigureManager with every certificate it
 * obtains. Both online paths run the same sequence: check connectivity, POST a Gson-built JSON map
 * through the inherited post(), decode a QueryCertResponse, then hex-decode certificateString. The
 * device encryption CA is handled apart from the others: it is parsed with CertificateHelper and
 * stored in ConfigureManager as root certificate and public key, not returned or put in
 * publicData.
 */
package com.oplus.cardigitalkey.dkf.task.net

import app.carkey.crypto.CertificateHelper
import com.jalrovik.utils.AppUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.R
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.storage.CarKeyPublicData
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.RawResourceUtil
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Both overloads read ConfigUtil.isCertQueryUrl() on every call, so the choice between remote and
 * bundled certificates can differ from one call to the next.
 */
class QueryCertNetTask : BasicNetTask() {
    /**
     * Field names match the JSON keys cplc, certificateType and automakerName that
     * execute(publicData) puts into its request map.
     */
    data class QueryCertRequest(
        var cplc: String,
        var certificateType: Int,
        var automakerName: String
    )

    /**
     * One certificate in the reply. certificateString is hex text decoded with
     * ByteUtils.hexToBytes, and type is a CertType code that decides where the parsed certificate
     * is stored.
     */
    data class CertificateDataRsp(
        var cplc: String,
        var certificateString: String,
        var certificateName: String,
        var automakerName: String,
        var type: Int
    )

    /**
     * A reply with success false ends the query the same way an empty reply does, and data is read
     * only after success is confirmed.
     */
    data class QueryCertResponse(
        var success: Boolean,
        var data: List<CertificateDataRsp>
    )

    /**
     * Codes 0 to 9 name a single certificate and are the only values the single-type execute
     * accepts online. CERT_ALL_CA (-1) asks for the whole set in one reply.
     */
    object CertType {
        const val CERT_DEVICE_OEM_CA = 0
        const val CERT_VEHICLE_OEM_CA_SIGNED_BY_DEVICE_OEM_CA = 1
        const val CERT_DEVICE_OEM_CA_SIGNED_BY_VEHICLE_OEM_CA = 2
        const val CERT_VEHICLE_OEM_ENC_SIGNED_BY_VEHICLE_OEM_CA = 3
        const val CERT_VEHICLE_OEM_SIG_SIGNED_BY_VEHICLE_OEM_CA = 4
        const val CERT_ENDPOINT = 5
        const val CERT_INSTANCE_CA = 6
        const val CERT_INSTANCE_CA_SIGNED_BY_DEVICE_OEM_CA = 7
        const val CERT_VEHICLE_OEM_CA = 8
        const val CERT_DEVICE_ENC_CA = 9
        const val CERT_ALL_CA = -1
    }

    /**
     * Returns null instead of throwing on any failure: no network, type outside 0..9, an empty or
     * unparseable reply, success false, empty data, or an X.509 parse error, which is caught and
     * only printed. For CERT_DEVICE_ENC_CA (9) the result is null even on success, because that
     * branch only updates ConfigureManager. For example, type 3 offline returns the parsed bundled
     * vehicle encryption certificate, while type 6 offline returns null.
     */
    fun execute(automakerName: String?, type: Int, vehicleId: String?): X509Certificate? {
        var result: X509Certificate? = null
        val certHex: ByteArray = if (ConfigUtil.isCertQueryUrl()) {
            if (!CarDigitalKeyService.hasNetworkConnection()) {
                Logger2.error(TAG, "netWork is disconnected")
                return null
            }
            // This check runs only online and after the connectivity check. It admits exactly
            // codes 0 to 9 and rejects CERT_ALL_CA.
            if (type < 0 || type > 9) {
                Logger2.error(TAG, "type is error $type")
                return null
            }
            val postParams: MutableMap<String, Any?> = mutableMapOf(
                "certificateType" to type,
                "automakerName" to automakerName
            )
            // vehicleId is added only when it is given, so otherwise the key is absent from the
            // JSON.
            if (vehicleId != null) {
                postParams["vehicleId"] = vehicleId
            }
            val info = Gson().toJson(postParams)
            val postResult = post(info)
            Logger2.debug(TAG, "POST RESULT = $postResult")
            // An empty post result is treated as a failed request and logged with the requested
            // type.
            if (postResult.isEmpty()) {
                Logger2.error(TAG, "Certificate query failed, cert type = $type")
                return null
            }
            val resp: QueryCertResponse = try {
                Gson().fromJson(
                    postResult,
                    QueryCertResponse::class.java
                )
            } catch (ex: JsonSyntaxException) {
                Logger2.error(TAG, "Json parsing failure")
                return null
            }
            if (!resp.success) {
                Logger2.error(TAG, "Certificate query failed, cert type = $type")
                return null
            }
            // Only the first entry of data is used, even if several come back. Gson can leave data
            // null when the key is missing from the JSON, despite the non-null Kotlin type, hence
            // the safe call. An empty list also returns null.
            val certBytes = ByteUtils.hexToBytes((resp.data?.firstOrNull() ?: return null).certificateString)
            Logger2.debug(
                TAG,
                "Certificate query success, cert type = $type,certHex = " + ByteUtils.toHex(certBytes)
            )
            certBytes
        } else {
            // Offline: the certificates are bundled as raw resources
            when (type) {
                // Offline, only types 0 to 4 have a bundled resource. Type 1 reads vehicle_oem_ca,
                // the same resource the bulk loader stores as mVehicleOemCa.
                CertType.CERT_DEVICE_OEM_CA -> {
                    val context = AppUtil.getAppContext()
                    RawResourceUtil.readRawResource(R.raw.device_oem_ca, context)
                }
                CertType.CERT_VEHICLE_OEM_CA_SIGNED_BY_DEVICE_OEM_CA -> {
                    val context = AppUtil.getAppContext()
                    RawResourceUtil.readRawResource(
                        R.raw.vehicle_oem_ca,
                        context
                    )
                }
                CertType.CERT_DEVICE_OEM_CA_SIGNED_BY_VEHICLE_OEM_CA -> {
                    val context = AppUtil.getAppContext()
                    RawResourceUtil.readRawResource(
                        R.raw.device_oem_ca_signed_by_vehicle_oem_ca,
                        context
                    )
                }
                CertType.CERT_VEHICLE_OEM_ENC_SIGNED_BY_VEHICLE_OEM_CA -> {
                    val context = AppUtil.getAppContext()
                    RawResourceUtil.readRawResource(
                        R.raw.vehicle_enc_cert_signed_by_vehicle_oem_ca,
                        context
                    )
                }
                CertType.CERT_VEHICLE_OEM_SIG_SIGNED_BY_VEHICLE_OEM_CA -> {
                    val context = AppUtil.getAppContext()
                    RawResourceUtil.readRawResource(
                        R.raw.vehicle_sig_cert_signed_by_vehicle_oem_ca,
                        context
                    )
                }
                else -> return null
            }
        }
        try {
            // Type 9 can only reach here from the online branch, because the offline when has no
            // case for it and returns early.
            if (type == CertType.CERT_DEVICE_ENC_CA) {
                val ca = CertificateHelper.parseCertificate(certHex)
                ConfigureManager.setRootCertificate(ca)
                // TrackKeyNetTask reads the device encryption key from ConfigureManager.getPublicKey().
                ConfigureManager.setPublicKey(ca.publicKey as? java.security.interfaces.ECPublicKey)
            } else {
                // A new factory is made per call. A failed cast to X509Certificate is caught by
                // the same handler, leaving result null.
                val cf: CertificateFactory =
                    CertificateFactory.getInstance("X.509")
                result =
                    cf.generateCertificate(ByteArrayInputStream(certHex)) as X509Certificate
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Fills publicData and ConfigureManager with the full certificate set and returns nothing. Any
     * early return happens before any field is assigned, so callers see failures only as fields
     * left unchanged or set to null.
     */
    fun execute(publicData: CarKeyPublicData) {
        if (!ConfigUtil.isCertQueryUrl()) {
            // Offline: the certificates are bundled as raw resources
            val context = AppUtil.getAppContext()
            // Offline, five fixed resources are loaded in order. The device OEM CA goes to
            // ConfigureManager and the other four go to publicData. The instance CA and device
            // encryption CA are not set on this path.
            var certHex: ByteArray = RawResourceUtil.readRawResource(R.raw.device_oem_ca, context)
            var cert: X509Certificate? = null
            try {
                val cf = CertificateFactory.getInstance("X.509")
                cert = cf.generateCertificate(ByteArrayInputStream(certHex)) as X509Certificate
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // cert starts as null, so the device OEM CA is stored as null if the bundled resource
            // fails to parse.
            ConfigureManager.setDeviceOemCa(cert)
            val context2 = AppUtil.getAppContext()
            certHex = RawResourceUtil.readRawResource(R.raw.vehicle_oem_ca, context2)
            try {
                val cf = CertificateFactory.getInstance("X.509")
                cert = cf.generateCertificate(ByteArrayInputStream(certHex)) as X509Certificate
            } catch (e: Exception) {
                e.printStackTrace()
            }
            publicData.mVehicleOemCa = cert
            val context3 = AppUtil.getAppContext()
            certHex =
                RawResourceUtil.readRawResource(
                    R.raw.device_oem_ca_signed_by_vehicle_oem_ca,
                    context3
                )
            try {
                val cf = CertificateFactory.getInstance("X.509")
                cert = cf.generateCertificate(ByteArrayInputStream(certHex)) as X509Certificate
            } catch (e: Exception) {
                e.printStackTrace()
            }
            publicData.mSignedDeviceOemCa = cert
            val context4 = AppUtil.getAppContext()
            certHex =
                RawResourceUtil.readRawResource(
                    R.raw.vehicle_enc_cert_signed_by_vehicle_oem_ca,
                    context4
                )
            try {
                val cf = CertificateFactory.getInstance("X.509")
                cert = cf.generateCertificate(ByteArrayInputStream(certHex)) as X509Certificate
            } catch (e: Exception) {
                e.printStackTrace()
            }
            publicData.mVehicleOemEncCert = cert
            val context5 = AppUtil.getAppContext()
            certHex =
                RawResourceUtil.readRawResource(
                    R.raw.vehicle_sig_cert_signed_by_vehicle_oem_ca,
                    context5
                )
            try {
                val cf = CertificateFactory.getInstance("X.509")
                cert = cf.generateCertificate(ByteArrayInputStream(certHex)) as X509Certificate
            } catch (e: Exception) {
                e.printStackTrace()
            }
            publicData.mVehicleOemSigCert = cert
        } else {
            if (!CarDigitalKeyService.hasNetworkConnection()) {
                Logger2.error(TAG, "netWork is disconnected")
                return
            }

            // The online bulk query requires the CPLC, which is sent as a hex string. An empty
            // value stops the query before any request is made.
            val cplc = ConfigUtil.getCplc()
            if (cplc.isEmpty()) {
                Logger2.error(TAG, "cplc is null")
                return
            }
            // CERT_ALL_CA asks the server for every certificate in one reply, scoped by the
            // automaker name from publicData.mVehicleOem.
            val postParams = mutableMapOf(
                "cplc" to ByteUtils.toHex(cplc),
                "certificateType" to CertType.CERT_ALL_CA,
                "automakerName" to publicData.mVehicleOem
            )
            val info = Gson().toJson(postParams)
            val postResult = post(info)
            Logger2.debug(TAG, "POST RESULT = $postResult")
            if (postResult.isEmpty()) {
                Logger2.error(TAG, "Certificate query failed")
                return
            }
            val queryCertResponse: QueryCertResponse = try {
                Gson().fromJson(
                    postResult,
                    QueryCertResponse::class.java
                )
            } catch (ex: JsonSyntaxException) {
                Logger2.error(TAG, "Json parsing failure")
                return
            }
            if (!queryCertResponse.success) {
                Logger2.error(TAG, "Certificate query failed")
                return
            }

            // Gson may leave data null when the key is absent, so the null check is kept even
            // though the declared type is non-null.
            if ((null == queryCertResponse.data) || queryCertResponse.data.isEmpty()) {
                Logger2.error(TAG, "Certificate query data is null")
                return
            }
            Logger2.debug(TAG, "response.data size is" + queryCertResponse.data.size)
            var cert: X509Certificate? = null
            // Entries are applied in reply order, so when two entries share a type the later one
            // wins. Types 5, 6 and 8 fall into the empty else branch and are dropped.
            for (i in queryCertResponse.data.indices) {
                Logger2.debug(TAG, "response.data type " + queryCertResponse.data[i].type)
                Logger2.debug(
                    TAG,
                    "response.data certificateString " + queryCertResponse.data[i].certificateString
                )
                val certHex = ByteUtils.hexToBytes(queryCertResponse.data[i].certificateString)
                // Resetting cert for each entry means a parse failure stores null for this type
                // rather than the certificate parsed for the previous entry.
                cert = null
                // CERT_DEVICE_ENC_CA is not parsed here. Its raw bytes are passed to
                // CertificateHelper.parseCertificate below.
                if (CertType.CERT_DEVICE_ENC_CA != queryCertResponse.data[i].type) {
                    try {
                        val cf = CertificateFactory.getInstance("X.509")
                        cert = cf.generateCertificate(
                            ByteArrayInputStream(certHex)
                        ) as X509Certificate
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Each type code is routed to its own destination, so one reply can fill several
                // publicData fields plus the ConfigureManager entries.
                when (queryCertResponse.data[i].type) {
                    CertType.CERT_DEVICE_OEM_CA -> {
                        ConfigureManager.setDeviceOemCa(cert)
                    }
                    CertType.CERT_VEHICLE_OEM_CA_SIGNED_BY_DEVICE_OEM_CA -> {
                        publicData.mVehicleOemCa = cert
                    }
                    CertType.CERT_DEVICE_OEM_CA_SIGNED_BY_VEHICLE_OEM_CA -> {
                        publicData.mSignedDeviceOemCa = cert
                    }
                    CertType.CERT_VEHICLE_OEM_SIG_SIGNED_BY_VEHICLE_OEM_CA -> {
                        publicData.mVehicleOemSigCert = cert
                    }
                    CertType.CERT_VEHICLE_OEM_ENC_SIGNED_BY_VEHICLE_OEM_CA -> {
                        publicData.mVehicleOemEncCert = cert
                    }
                    CertType.CERT_INSTANCE_CA_SIGNED_BY_DEVICE_OEM_CA -> {
                        publicData.mInstanceCa = cert
                    }
                    // A parse failure here is caught for this entry alone, so the loop goes on
                    // with the remaining certificates.
                    CertType.CERT_DEVICE_ENC_CA -> {
                        try {
                            val ca = CertificateHelper.parseCertificate(certHex)
                            ConfigureManager.setRootCertificate(ca)
                            // TrackKeyNetTask reads the device encryption key from ConfigureManager.getPublicKey().
                            ConfigureManager.setPublicKey(ca.publicKey as? java.security.interfaces.ECPublicKey)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }
    /**
     * Relative path of the certificate query endpoint, returned without a host or leading slash.
     */
    override fun getUrl(): String {
        return "nfc/car-key/ccc/ca/v1/query-cer"
    }

    companion object {
        private const val TAG: String = "QueryCertNetTask"
        private const val DBG = false
    }
}
