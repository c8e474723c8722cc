/*
 * Holds one OEM's CA certificate bytes, with the auth certificate optional and possibly null.
 */
package com.oplus.cardigitalkey.dkf.storage2

import androidx.annotation.Keep

@Keep
class TorderenVehicleOemCaCertBean {
    lateinit var oemId: String
    var brandId: String = ""
    lateinit var vehicleOemCaCert: ByteArray
    var vehicleOemAuthCert: ByteArray? = null
}
