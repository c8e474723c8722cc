/*
 * Holds one digital key's descriptive and status data; keyPrivilege and vehicleProfile may be
 * null, lateinit strings must be set before reading, and the rest default to empty strings or
 * zero.
 */
package com.oplus.cardigitalkey.dkf.storage2

import androidx.annotation.Keep

@Keep
class TorderenDkDatabean {
    lateinit var keyId: String
    var keyPrivilege: String? = null
    lateinit var friendlyName: String
    var vehicleId: String = ""
    var vehicleOemId: String = ""
    var brandId: String = ""
    var vehicleProprietaryData: String = ""
    var oemData: String = ""
    var imageUrl: String = ""
    var vehicleProfile: String? = null
    var status: Int = 0
    var bluetoothKeyStatus: Int = 0
    lateinit var startDate: String
    lateinit var endDate: String
    var keyType: Int = 0
    var vehicleModel: String = ""
}
