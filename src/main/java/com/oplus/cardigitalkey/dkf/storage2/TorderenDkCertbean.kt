/*
 * Holds one digital key's certificate material as strings; lateinit fields throw if read before
 * being set, while kPersistent and vehicleProprietaryData default to empty.
 */
package com.oplus.cardigitalkey.dkf.storage2

import androidx.annotation.Keep

@Keep
class TorderenDkCertbean {
    lateinit var digitalKeyId: String
    var kPersistent: String = ""
    var vehicleProprietaryData: String = ""
    lateinit var ownerDkCert: String
    lateinit var vehicleCert: String // 车辆公钥证书
    lateinit var vehicleOemCert: String // 车厂公钥证书
    lateinit var publicKey: String
    lateinit var privateKey: String
}
