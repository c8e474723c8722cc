/*
 * Holds one vehicle OEM's package names and certificates; equality and hashing use only the OEM
 * name.
 */
package com.oplus.cardigitalkey.dkf.storage

import java.security.cert.X509Certificate

/**
 * Public certificates of a vehicle OEM, compared by OEM name.
 */
class CarKeyPublicData(var mVehicleOem: String) {
    var mPackageNameList: List<String> = emptyList()
    var mVehicleOemCa: X509Certificate? = null
    var mInstanceCa: X509Certificate? = null
    var mSignedDeviceOemCa: X509Certificate? = null
    var mVehicleOemSigCert: X509Certificate? = null
    var mVehicleOemEncCert: X509Certificate? = null
    /**
     * Certificates and package lists are ignored, so instances that differ only there are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (null == other || CarKeyPublicData::class.java != other.javaClass) return false
        val that = other as CarKeyPublicData
        return mVehicleOem == that.mVehicleOem
    }

    /**
     * Since mVehicleOem is mutable, changing it while the object sits in a hash-based collection
     * strands the entry under its old hash.
     */
    override fun hashCode(): Int {
        return mVehicleOem.hashCode()
    }

    /**
     * Integer codes 1 to 5 for certificate kinds; this class itself never reads them.
     */
    object CaType {
        const val OEM_CA: Int = 1
        const val INSTANCE_CA: Int = 2
        const val DEVICE_SIGN_CA: Int = 3
        const val ENC_CA: Int = 4
        const val OEM_SIGN_CA: Int = 5
    }

}
