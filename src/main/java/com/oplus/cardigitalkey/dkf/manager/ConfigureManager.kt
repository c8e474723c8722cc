/*
 * Holds process-wide, cloud-provisioned key material in static companion state: the root
 * certificate, an EC public key, the device OEM CA, OEM names, automaker info and per-OEM public
 * data. Setters replace these values and getters hand them back without copying.
 * getVehicleCaByType looks up one certificate for a vehicle OEM by a numeric type code and locks
 * the public data list while it scans. clearCache empties the two lists in place and leaves the
 * certificates, the key and the OEM names as they are.
 */
package com.oplus.cardigitalkey.dkf.manager

import android.annotation.SuppressLint
import android.content.Context
import com.oplus.cardigitalkey.dkf.storage.CarKeyPublicData
import com.oplus.cardigitalkey.dkf.task.net.GetVehicleOemListNetTask
import com.oplus.cardigitalkey.utils.Logger2
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey

internal class ConfigureManager private constructor(context: Context) {

    companion object {

        /**
         * Suppressed because a static field keeps a Context; only the application context is
         * stored there.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: ConfigureManager? = null

        private var appContext: Context? = null

        private var rootCertificate: X509Certificate? = null

        private var publicKey: ECPublicKey? = null

        private var automakerInfos = mutableListOf<GetVehicleOemListNetTask.AutomakerInfoDto>()

        private var publicDataList = mutableListOf<CarKeyPublicData>()

        private var oemNames: List<String> = mutableListOf()

        /** The device OEM CA certificate the cloud returned. */
        private var deviceOemCa: X509Certificate? = null

        fun getDeviceOemCa(): X509Certificate? = deviceOemCa

        fun setDeviceOemCa(certificate: X509Certificate?) {
            deviceOemCa = certificate
        }

        /**
         * The lists are cleared, not replaced, so a reference taken earlier from getPublicDataList
         * sees the empty list.
         */
        fun clearCache() {
            publicDataList.clear()
            automakerInfos.clear()
        }

        /**
         * Synchronized on the companion, so only the first call creates the instance. Later calls
         * ignore their context argument.
         */
        @Synchronized
        fun getInstance(context: Context): ConfigureManager {
            if (instance == null) {
                // The application context outlives any Activity, so keeping it in a static field
                // does not hold a screen alive.
                appContext = context.applicationContext
                instance = ConfigureManager(appContext!!)
            }
            return instance!!
        }

        /**
         * Returns the live list, and getVehicleCaByType locks this same object.
         */
        fun getPublicDataList(): MutableList<CarKeyPublicData> {
            return publicDataList
        }

        fun getPublicKey(): ECPublicKey? {
            return publicKey
        }

        fun getRootCertificate(): X509Certificate? {
            return rootCertificate
        }

        fun getOemNames(): List<String> {
            return oemNames
        }

        fun setPublicKey(key: ECPublicKey?) {
            publicKey = key
        }

        fun setRootCertificate(certificate: X509Certificate?) {
            rootCertificate = certificate
        }

        fun setOemNames(list: List<String>) {
            oemNames = list
        }

        /**
         * Type codes: 1 gives the vehicle OEM CA, 2 the instance CA, 3 the signed device OEM CA, 4
         * the encryption cert and 5 the signing cert. For example, ("X", 2) returns mInstanceCa of
         * the first entry whose mVehicleOem is "X".
         */
        fun getVehicleCaByType(vehicleOem: String, type: Int): X509Certificate? {
            Logger2.debug("ConfigureManager", "getVehicleCaByType vehicleOEM is $vehicleOem")
            synchronized(publicDataList) {
                publicDataList.forEach {
                    if (it.mVehicleOem == vehicleOem) {
                        // This labelled return leaves the whole function from inside forEach, even
                        // for an unknown type. A later entry with the same OEM is never checked.
                        return@getVehicleCaByType when (type) {
                            1 -> it.mVehicleOemCa
                            2 -> it.mInstanceCa
                            3 -> it.mSignedDeviceOemCa
                            4 -> it.mVehicleOemEncCert
                            5 -> it.mVehicleOemSigCert
                            else -> null
                        }
                    }
                }
            }
            // Reached only when no entry matches the OEM name.
            Logger2.error("ConfigureManager", "getVehicleCaByType vehicleOEM is null")
            return null
        }
    }
}
