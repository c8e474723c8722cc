/*
 * Bundles the fields that describe one digital key (identifier, status, type, vehicle, access,
 * validity bounds, name and OEM data) as a value object. Every byte field is compared with
 * contentEquals and hashed with contentHashCode, so equality depends on array contents, and
 * toString renders each byte field as hex.
 */
package com.oplus.cardigitalkey.torderen.se.command

import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString

class DigitalKeyInfo(
    private val digitalKeyId: ByteArray,
    private val keyStatus: Int,
    private val keyType: Int,
    private val vehicleId: ByteArray,
    private val keyAccess: ByteArray,
    private val notBefore: ByteArray,
    private val notAfter: ByteArray,
    private val keyName: ByteArray,
    private val oemData: ByteArray
) {
    /**
     * Two instances are equal only when all nine fields match; the checks run field by field and
     * return false at the first difference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (null == other || javaClass != other.javaClass) return false

        other as DigitalKeyInfo

        if (!digitalKeyId.contentEquals(other.digitalKeyId)) return false
        if (keyStatus != other.keyStatus) return false
        if (keyType != other.keyType) return false
        if (!vehicleId.contentEquals(other.vehicleId)) return false
        if (!keyAccess.contentEquals(other.keyAccess)) return false
        if (!notBefore.contentEquals(other.notBefore)) return false
        if (!notAfter.contentEquals(other.notAfter)) return false
        if (!keyName.contentEquals(other.keyName)) return false
        if (!oemData.contentEquals(other.oemData)) return false

        return true
    }

    /**
     * Folds the nine field hashes in declaration order with the multiplier 31, matching equals so
     * equal objects hash alike; the Int fields are added as their own values.
     */
    override fun hashCode(): Int {
        var result = digitalKeyId.contentHashCode()
        result = 31 * result + keyStatus
        result = 31 * result + keyType
        result = 31 * result + vehicleId.contentHashCode()
        result = 31 * result + keyAccess.contentHashCode()
        result = 31 * result + notBefore.contentHashCode()
        result = 31 * result + notAfter.contentHashCode()
        result = 31 * result + keyName.contentHashCode()
        result = 31 * result + oemData.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "DigitalKeyInfo(digitalKeyId=${digitalKeyId.toHexString()}, keyStatus=$keyStatus, keyType=$keyType, vehicleId=${vehicleId.toHexString()}, keyAccess=${keyAccess.toHexString()}, notBefore=${notBefore.toHexString()}, notAfter=${notAfter.toHexString()}, keyName=${keyName.toHexString()}, oemData=${oemData.toHexString()})"
    }

}
