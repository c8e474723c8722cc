/*
 * Maps a list of link names to a numeric support type code; resolveType never returns OTHER.
 */
package com.oplus.cardigitalkey.torderen.data

enum class VehicleSupportType(val type: Int) {
    BLUETOOTH_ONLY(1),
    NFC_ONLY(2),
    BLUETOOTH_AND_NFC(3),
    OTHER(0);

    companion object {
        fun resolveType(list: ArrayList<String>): Int {
            return when {
                // Any two-entry list gives 3, whatever its entries are.
                list.size == 2 -> BLUETOOTH_AND_NFC.type
                // A list without "BLE", even an empty one, falls through to NFC_ONLY and gives 2.
                list.contains("BLE") -> BLUETOOTH_ONLY.type
                else -> NFC_ONLY.type
            }
        }
    }
}
