/*
 * Converts digital key records between three forms: the stored bean, which holds identifiers as
 * hex strings, the platform's DigitalKeyData, which takes raw bytes and parsed dates, and KeyInfo,
 * which the bean is built from. Dates and names move through the bean as text, so parsing happens
 * only when reading back.
 */
package com.oplus.cardigitalkey.dkf.key

import com.google.gson.Gson
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.torderen.data.KeyInfo
import com.oplus.cardigitalkey.torderen.data.VehicleProfile
import com.oplus.cardigitalkey.utils.ByteUtils
import org.torderen.android.digitalkey.DigitalKeyData

fun TorderenDkDatabean.toDigitalKeyData():DigitalKeyData{
    // Any exception from date parsing, profile JSON or hex decoding falls through to the catch,
    // which keeps identifiers, name, privilege, type and status but drops dates and vehicle
    // details.
    return try {
        val startTime = DigitalKeyUtil.parseDateTime(this.startDate)
        val endTime = DigitalKeyUtil.parseDateTime(this.endDate)
        val vehicleProfile = Gson().fromJson(this.vehicleProfile, VehicleProfile::class.java)
        // The vehicle profile is always parsed, even when the bean's own vehicleModel is
        // non-empty, so malformed profile JSON still sends conversion to the fallback.
        return DigitalKeyData(
            ByteUtils.hexToBytes(this.vehicleId),
            ByteUtils.hexToBytes(this.keyId),
            friendlyName,
            startTime,
            endTime,
            keyPrivilege,
            keyType, status,
            ByteUtils.hexToBytes(this.vehicleOemId),
            if(vehicleModel.isEmpty()){vehicleProfile.vehicleModel} else {vehicleModel},
            brandId,
            imageUrl
        )
    }catch (e:Exception){
        // Without dates or vehicle details when the stored data cannot be parsed
        DigitalKeyData(
            ByteUtils.hexToBytes(this.vehicleId),
            ByteUtils.hexToBytes(this.keyId),
            this.friendlyName,
            null,
            null,
            this.keyPrivilege,
            this.keyType,
            this.status,
            ByteUtils.hexToBytes(this.vehicleOemId),
            "",
            "",
            ""
        )
    }
}

/**
 * Privilege, vehicle model, profile, brand and image are not set here and keep the bean's
 * defaults.
 */
fun KeyInfo.toTorderenDkDatabean(): TorderenDkDatabean {
    return TorderenDkDatabean().apply {
        this.keyId = ByteUtils.toHex(this@toTorderenDkDatabean.digitalKeyId)
        this.vehicleId = ByteUtils.toHex(this@toTorderenDkDatabean.vehicleId)
        this.friendlyName = String(this@toTorderenDkDatabean.keyName)
        this.startDate = String(this@toTorderenDkDatabean.notBefore)
        this.endDate = String(this@toTorderenDkDatabean.notAfter)
        this.keyType = this@toTorderenDkDatabean.keyType
        this.status = this@toTorderenDkDatabean.keyStatus
        this.oemData = ByteUtils.toHex(this@toTorderenDkDatabean.oemData)
        // The OEM id is derived from the digital key id rather than read from a separate KeyInfo
        // field.
        this.vehicleOemId = DigitalKeyUtil.getVehicleOemId(this@toTorderenDkDatabean.digitalKeyId).let { it1 ->
            ByteUtils.toHex(
                it1
            )
        }
    }
}
