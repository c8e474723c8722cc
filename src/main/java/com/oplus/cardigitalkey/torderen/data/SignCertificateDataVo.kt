/*
 * Bundles owner and vehicle certificates with the BLE broadcast key, IRK and address, all as
 * strings.
 */
package com.oplus.cardigitalkey.torderen.data

import androidx.annotation.Keep

@Keep
data class SignCertificateDataVo(
    val ownerDkCert: String,
    val vehicleCert: String,
    val bleBroadcastKey: String,
    val bleIrk: String,
    val bleAddress: String,
)
