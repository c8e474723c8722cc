/*
 * Mutable data class holding dataType, an optional devicePin and role.
 */
package com.oplus.cardigitalkey.dkf.storage

data class ExtraSharingData(var dataType: String, var devicePin: String?, var role: String)
