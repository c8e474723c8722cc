/*
 * Holds status words as byte arrays named by their hex value. Each property is one shared array,
 * so a caller that writes into it changes it for every user.
 */
package apdu

/**
 * Status word

 */
internal object StatusWords {

    /**
     * sw61 and sw6C hold only one byte, unlike the two-byte words below.
     */
    internal val sw61 = byteArrayOf(0x61.toByte())

    internal val sw6A80 = byteArrayOf(0x6A.toByte(), 0x80.toByte())

    internal val sw6A82 = byteArrayOf(0x6A.toByte(), 0x82.toByte())

    internal val sw6A86 = byteArrayOf(0x6A.toByte(), 0x86.toByte())

    internal val sw6A88 = byteArrayOf(0x6A.toByte(), 0x88.toByte())

    internal val sw6985 = byteArrayOf(0x69.toByte(), 0x85.toByte())

    internal val sw6700 = byteArrayOf(0x67.toByte(), 0x00.toByte())

    internal val sw6D00 = byteArrayOf(0x6D.toByte(), 0x00.toByte())

    internal val sw6E00 = byteArrayOf(0x6E.toByte(), 0x00.toByte())

    internal val sw9000 = byteArrayOf(0x90.toByte(), 0x00.toByte())

    /**
     * sw6A88Alt, sw6982Alt, sw6982Alt2, sw6A80Alt and sw6A80Alt2 hold the same bytes as the
     * matching names without a suffix.
     */
    internal val sw6A88Alt = byteArrayOf(0x6A.toByte(), 0x88.toByte())

    internal val sw6982 = byteArrayOf(0x69.toByte(), 0x82.toByte())

    internal val sw6982Alt = byteArrayOf(0x69.toByte(), 0x82.toByte())

    internal val sw6982Alt2 = byteArrayOf(0x69.toByte(), 0x82.toByte())

    internal val sw6A80Alt = byteArrayOf(0x6A.toByte(), 0x80.toByte())

    internal val sw6A80Alt2 = byteArrayOf(0x6A.toByte(), 0x80.toByte())

    internal val sw6C = byteArrayOf(0x6C.toByte())

}
