/*
 * Round-trips one nested BER-TLV structure through both of the package's parsers, TlvElement with
 * TlvElementList and TLV. Each parser parses the bytes, finds a child by tag and re-encodes. It
 * also builds the same tree from scratch and must produce identical bytes. A second test checks
 * that a declared length running past the data is rejected by each parser with its own exception.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric for android.util.Log, which the parser logs through
@RunWith(RobolectricTestRunner::class)
class TlvTest {

    private val keyId = byteArrayOf(1, 2, 3)
    /**
     * A 200-byte value is longer than 127, so BER needs the long form for its length: 0x81
     * followed by one byte holding 200.
     */
    private val data = ByteArray(200) { it.toByte() }

    // 7F60 { 89 03 keyId, 8E 81 C8 data }: a two-byte constructed tag holding a long-form length
    private val encoded = byteArrayOf(0x7F, 0x60, 0x81.toByte(), 208.toByte(), 0x89.toByte(), 3) + keyId +
        byteArrayOf(0x8E.toByte(), 0x81.toByte(), 200.toByte()) + data

    @Test
    fun berElementsParseAndEncodeBothWays() {
        val element = TlvElement(encoded, 0)
        assertArrayEquals(byteArrayOf(0x7F, 0x60), element.tag)
        // totalLength counts the tag and length bytes too: 2 + 2 + 208 = 212, the whole array.
        assertEquals(encoded.size, element.totalLength)
        assertArrayEquals(keyId, element.childList!!.findByTag(byteArrayOf(0x89.toByte()))!!.value)
        assertArrayEquals(encoded, element.encode())
        val built = TlvElement(byteArrayOf(0x7F, 0x60), TlvElementList().add(TlvElement(byteArrayOf(0x89.toByte()), keyId))
            .add(TlvElement(byteArrayOf(0x8E.toByte()), data)))
        assertArrayEquals(encoded, built.encode())

        // TLV addresses tags as Ints, so the two-byte tag 7F 60 is written as 0x7F60.
        val tlv = TLV.parse(encoded).getAsTLVObject(0x7F60)
        assertArrayEquals(data, tlv.getAsByteArray(0x8E))
        val rebuilt = TLV.createObjectFrom(0x7F60 to TLV.createObjectFrom(0x89 to TLV.createValue(keyId), 0x8E to TLV.createValue(data)))
        assertArrayEquals(encoded, rebuilt.asByteArray())
    }

    @Test
    fun lengthPastTheDataIsRejected() {
        // Dropping the last byte leaves 207 value bytes against the declared 208, so both parsers
        // must fail rather than return a short value.
        val cut = encoded.copyOf(encoded.size - 1)
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { TlvElement(cut, 0) }
        assertThrows(TLVException::class.java) { TLV.parse(cut) }
    }
}
