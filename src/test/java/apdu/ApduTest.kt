package apdu

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApduTest {

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun readsEachCaseAndWritesItBack() {
        val case1 = Apdu(bytes(0x80, 0xCA, 0x9F, 0x7F))
        assertTrue(case1.isValidCase())
        assertArrayEquals(bytes(0x80, 0xCA, 0x9F, 0x7F), case1.toByteArray())

        // five bytes: the fifth is Le, with no data
        val case2 = Apdu(bytes(0x80, 0xCA, 0x9F, 0x7F, 0x00))
        assertNull(case2.lc)
        assertTrue(case2.isValidCase())

        // Lc 0x80 is read unsigned: 128 bytes of data, then Le
        val data = ByteArray(128) { it.toByte() }
        val case4 = Apdu(bytes(0x00, 0xA4, 0x04, 0x00, 0x80) + data + bytes(0x00))
        assertArrayEquals(data, case4.payload)
        assertTrue(case4.isValidCase())
        assertEquals(Apdu(case4.toByteArray()), case4)
    }
}
