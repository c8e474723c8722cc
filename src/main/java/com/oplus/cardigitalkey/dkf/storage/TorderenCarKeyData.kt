/*
 * Holds password and userId plus TlvElement fields assigned after construction; equals, hashCode
 * and copy use only the two constructor values.
 */
package com.oplus.cardigitalkey.dkf.storage

import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement

data class TorderenCarKeyData(val password: String, val userId: String) {
    /**
     * Reading any lateinit element before it is assigned throws; only tlvVehicleOemId may stay
     * null.
     */
    lateinit var tlvDigitalKeyId: TlvElement
    lateinit var tlvVehicleId: TlvElement
    var tlvVehicleOemId: TlvElement? = null
    lateinit var tlvDigitalKeyCert: TlvElement
    lateinit var tlvCarPublicKeyCert: TlvElement
    lateinit var tlvDeviceTeeCaCert: TlvElement
    lateinit var tlvDeviceServerCaCert: TlvElement
}
