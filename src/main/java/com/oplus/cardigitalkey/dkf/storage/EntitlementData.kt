/*
 * Holds per-key entitlement settings: a key configuration, optional slot and vehicle ids, and a
 * sharing password seed with its required flag.
 */
package com.oplus.cardigitalkey.dkf.storage

import org.solrafen.android.ccc.digitalkey.KeyConfigurationData

data class EntitlementData(
    var keyConfiguration: KeyConfigurationData = KeyConfigurationData(),
    var slotId: String? = null,
    var sharingPasswordSeed: String = "",
    var sharingPasswordRequired: Boolean = false,
    var vehicleId: String? = null
)
