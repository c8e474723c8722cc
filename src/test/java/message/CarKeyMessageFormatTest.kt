/*
 * Checks CarKeyMessageFormat framing: a four-byte header of message header, payload header and a
 * big-endian two-byte length, then the data. parse returns null for frames that are too short, and
 * the notification and APDU-response builders are checked byte by byte, one of them parsed back
 * through CarKeyRkeEvent. Plain JUnit, with no Robolectric runner.
 */
package message

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CarKeyMessageFormatTest {

    /**
     * Ints are cut to their low byte, so 0x90 fits in a signed byte.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun frameRoundTripsWithBigEndianLength() {
        val data = ByteArray(300) { it.toByte() }
        val frame = CarKeyMessageFormat.frame(1, 11, data)
        // 300 = 0x012C, so the length bytes are 0x01 then 0x2C.
        assertArrayEquals(bytes(1, 11, 0x01, 0x2C), frame.copyOfRange(0, 4))
        val parsed = CarKeyMessageFormat.parse(frame)!!
        assertEquals(1, parsed.messageHeader.toInt())
        assertEquals(11, parsed.payloadHeader.toInt())
        assertEquals(300, parsed.length.toInt())
        assertArrayEquals(data, parsed.data)
    }

    @Test
    fun truncatedOrHeaderlessFramesAreRejected() {
        // Three bytes are shorter than the four-byte header.
        assertNull(CarKeyMessageFormat.parse(bytes(3, 17, 0)))
        // The header announces 2 data bytes but only 1 follows.
        assertNull(CarKeyMessageFormat.parse(bytes(3, 17, 0, 2, 1)))
    }

    @Test
    fun notificationsAndResponsesUseTheirHeaders() {
        // DK event notification 3/17: class byte then data; APDU response: payload header 12.
        assertArrayEquals(bytes(3, 17, 0, 2, 1, 2), CarKeyMessageFormat.buildMessage(1, bytes(2)))
        // encode uses message header 1 and payload header 12, with the two-byte length of the
        // response.
        assertArrayEquals(bytes(1, 12, 0, 2, 0x90, 0), CarKeyMessageFormat.encode(bytes(0x90, 0), 1))
        // The class byte 4 becomes the category and the remaining bytes the sub-code.
        val event = CarKeyRkeEvent.parse(CarKeyMessageFormat.parse(CarKeyMessageFormat.buildMessage(4, bytes(7, 8)))!!.data)!!
        assertEquals(4, event.category.toInt())
        assertArrayEquals(bytes(7, 8), event.subCode)
    }
}
