/*
 * Models a provisioning payload as a format string plus content, which pairs generic sharing data
 * with optional device OEM data. The companion holds integer codes numbered 1 to 7 and string
 * constants for activation, PIN and format values.
 */
package com.oplus.cardigitalkey.dkf.storage

class ProvisionInfo(
    var format: String,
    var content: Content
) {
    companion object {
        const val SHARING_KEY_CREATION_REQUEST = 1
        const val SHARING_KEY_SIGNING_REQUEST = 2
        const val SHARING_IMPORT_REQUEST = 3
        const val SHARING_OWNER_CANCEL = 4
        const val SHARING_FRIEND_CANCEL = 5
        const val SHARING_PIN_REENTRY_REQUEST = 6
        const val SHARING_PIN_REENTRY_VALUE = 7
        const val VEHICLE_ACTIVATION = "VehicleActivation"
        const val DEVICE_PIN = "DevicePIN"
        const val CCC_FORMAT = "digitalwallet.carkey.ccc"
    }

    /**
     * The device OEM data may be null.
     */
    data class Content(
        var genericSharingData: GenericSharingData,
        var deviceOemData: String?
    )

    /**
     * Only sharingData and sharingDataType are required. The other fields are nullable.
     */
    data class GenericSharingData(
        var sharingData: String,
        var sharingDataType: Int,
        var sharingId: String?,
        var friendKeyId: String?,
        var authType: List<String>?,
        var activationOptions: List<String>?,
        var pinLength: Int?
    )
}
