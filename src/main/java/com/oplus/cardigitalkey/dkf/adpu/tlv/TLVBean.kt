/*
 * Marks anything storable under a tag; plus pairs two beans into a new array.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import java.io.Serializable

interface TLVBean : Serializable, TLV {

    operator fun plus(other: TLVBean): TLVArray =
        TLV.createArray(this, other)

}
