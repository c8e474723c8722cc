package util

/**
 * Bit helpers for APDU bytes.
 */
object IntegerUtil {

    /** The byte as an unsigned value, masked: maskByte(0x90.toByte(), 255) is 0x90. */
    @JvmStatic
    fun maskByte(b: Byte, mask: Int): Int = b.toInt() and mask
}
