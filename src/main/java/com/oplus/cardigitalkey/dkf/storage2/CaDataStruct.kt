/*
 * Splits a byte buffer into four-byte header, tag and length fields and a payload of that length.
 * Owner records store their first four bytes in a separate field. Parsing happens once in the
 * constructor. A buffer too short for these parts is logged, and the fields not yet reached stay
 * null.
 */
package com.oplus.cardigitalkey.dkf.storage2

import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

class CaDataStruct(data: ByteArray, isOwner: Boolean) {
    private var ownerHeader: ByteArray? = null
    private var header: ByteArray? = null
    private var tag: ByteArray? = null
    private var lengthBytes: ByteArray? = null
    private var payload: ByteArray? = null
    /**
     * Returns false rather than failing when header is null, which happens for owner records or
     * when the buffer was too short for the header.
     */
    fun isHeaderZero(): Boolean {
        return header?.contentEquals(byteArrayOf(0x00, 0x00, 0x00, 0x00)) ?: false
    }

    init {
        // Layout: 4-byte header, 4-byte tag, 4-byte length, then a payload of that length
        try {
            var offset = 0
            // Owner records keep the first four bytes in ownerHeader and leave header null.
            if (isOwner) {
                ownerHeader = ByteArray(4)
                System.arraycopy(data, 0, ownerHeader, 0, ownerHeader!!.size)
                offset += 4
            } else {
                val parsedHeader = ByteArray(4)
                System.arraycopy(data, 0, parsedHeader, 0, parsedHeader.size)
                header = parsedHeader
                offset += 4
            }
            tag = ByteArray(4)
            System.arraycopy(data, offset, tag, 0, tag!!.size)
            offset += 4

            lengthBytes = ByteArray(4)
            System.arraycopy(data, offset, lengthBytes, 0, lengthBytes!!.size)
            offset += 4

            val parsedLength = ByteUtils.bytesToInt(lengthBytes!!)
            // Rejects a negative length or one longer than the remaining bytes: a 20-byte buffer
            // has 8 bytes left after offset 12, so a length of 9 is refused.
            if (parsedLength < 0 || parsedLength > data.size - offset) {
                throw IndexOutOfBoundsException("length $parsedLength")
            }
            payload = ByteArray(parsedLength)
            System.arraycopy(data, offset, payload, 0, parsedLength)
        } catch (e: IndexOutOfBoundsException) {
            Logger2.error("CaDataStruct", "Invalid data ")
        }
    }

    companion object
}
