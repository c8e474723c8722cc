/*
 * Holds one digital key's identifiers, names, vehicle data, certificates, validity bounds and
 * status in mutable fields. Byte-array fields default to empty arrays and optional certificate and
 * OEM fields default to null. The companion supplies the integer codes used for key type and
 * status, and print logs the whole record.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep
import com.google.gson.Gson
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

@Keep
data class KeyInfo(
    var digitalKeyId: ByteArray = ByteArray(0),
    var sessionId: ByteArray = ByteArray(0),
    var keyType: Int = KEY_TYPE_CA,
    var certName: ByteArray = ByteArray(0),
    var keyName: ByteArray = ByteArray(0),
    var vehicleId: ByteArray = ByteArray(0),
    var vehicleOemId: ByteArray = ByteArray(0),
    var keyAccess: ByteArray = ByteArray(0),
    var vehiclePk: ByteArray = ByteArray(0),
    var notBefore: ByteArray = ByteArray(0),
    var notAfter: ByteArray = ByteArray(0),
    var oemData: ByteArray? = null,
    var keyStatus: Int = STATUS_INACTIVE,
    var shareMode: Int = 1,
    var shareAttestation: ByteArray? = null,
    var ownerCert: ByteArray? = null,
    var friendCert: ByteArray? = null,
    var intermediateCert: ByteArray? = null,
) {
    /**
     * Logs the key id as hex, then every field through Gson; by default Gson writes byte arrays as
     * number lists and omits null fields.
     */
    fun print() {
        Logger2.info(
            "KeyInfo",
            "KeyInfo: keyId:${ByteUtils.toHex(digitalKeyId)} ${Gson().toJson(this, KeyInfo::class.java)}"
        )
    }

    companion object {
        const val KEY_TYPE_CA = 1
        const val KEY_TYPE_NON_CA = 2

        const val KEY_TYPE_OWNER = 1
        const val KEY_TYPE_SHARED = 2

        /**
         * Key status codes start at 2, and keyStatus defaults to STATUS_INACTIVE.
         */
        const val STATUS_INACTIVE = 2
        const val STATUS_ACTIVATED = 3
        const val STATUS_SUSPENDED = 4
        const val STATUS_TERMINATED = 5

        /**
         * Bluetooth codes use 0 for active and 1 for inactive, unlike the STATUS_* values.
         */
        const val BLUETOOTH_KEY_STATUS_ACTIVE = 0
        const val BLUETOOTH_KEY_STATUS_INACTIVE = 1

        const val BLUETOOTH_KEY_PASSIVE_ENTRY_STATUS_ACTIVE = 0
        const val BLUETOOTH_KEY_PASSIVE_ENTRY_STATUS_INACTIVE = 1

        private val CA_MODE_VALUE = byteArrayOf(0)

        /**
         * Returns the same one-byte array instance on every call, so a write through it is seen by
         * every later reader.
         */
        val caModeValue: ByteArray
            get() = CA_MODE_VALUE
    }
}
