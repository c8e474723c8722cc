/*
 * Parses a raw card reply by taking its last two bytes as SW1 and SW2 and the rest as data.
 */
package com.oplus.cardigitalkey.torderen.se

import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.task.ApiException

fun ByteArray.toApduResponse(): ApduResponse {
    // Fewer than two bytes cannot hold a status word, so this throws ApiException -1 with the hex
    // value.
    return if (size < 2) {
        throw ApiException(-1, "byteArray size < 2, value = 0x${toHexString()}")
    } else if (size == 2) {
        ApduResponse.create(this[0], this[1], Apdu.empty())
    } else {
        // For example, 01 02 90 00 gives data 01 02 and status word 0x9000.
        ApduResponse.create(this[size - 2], this[size - 1], copyOf(size - 2))
    }
}
