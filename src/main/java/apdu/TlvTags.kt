package apdu

/**
 * TLV tag
 */
internal object TlvTags {

    /**
     * These arrays are shared by every user of the object. Writing into one changes it everywhere.
     */
    internal val tagC0 = byteArrayOf(0xC0.toByte())

    internal val tagC1 = byteArrayOf(0xC1.toByte())

    internal val tagC2 = byteArrayOf(0xC2.toByte())

    internal val tagC3 = byteArrayOf(0xC3.toByte())

    internal val tag51 = byteArrayOf(0x51.toByte())

    internal val tag52 = byteArrayOf(0x52.toByte())

    internal val tag53 = byteArrayOf(0x53.toByte())

    internal val tag54 = byteArrayOf(0x54.toByte())

    internal val tag55 = byteArrayOf(0x55.toByte())

    internal val tag56 = byteArrayOf(0x56.toByte())

    internal val tag57 = byteArrayOf(0x57.toByte())

    internal val tag58 = byteArrayOf(0x58.toByte())

    /**
     * Holds the same byte as tag51, so a content comparison cannot tell the two apart.
     */
    internal val tag51Alt = byteArrayOf(0x51.toByte())

    internal val tag59 = byteArrayOf(0x59.toByte())

    internal val tag5A = byteArrayOf(0x5A.toByte())

    internal val tag5B = byteArrayOf(0x5B.toByte())

    internal val tag5C = byteArrayOf(0x5C.toByte())

    internal val tag5D = byteArrayOf(0x5D.toByte())

    internal val tag5E = byteArrayOf(0x5E.toByte())

    /**
     * A plain Byte rather than an array, so it is compared against a single read byte.
     */
    internal val tag6F: Byte = 0x6F.toByte()

    internal val tag73 = byteArrayOf(0x73.toByte())

    internal val tag74 = byteArrayOf(0x74.toByte())

    internal val tag81 = byteArrayOf(0x81.toByte())

    internal val tag82 = byteArrayOf(0x82.toByte())

    internal val tag83 = byteArrayOf(0x83.toByte())

    internal val tag84 = byteArrayOf(0x84.toByte())

    internal val tag85 = byteArrayOf(0x85.toByte())

    internal val tag86 = byteArrayOf(0x86.toByte())

    internal val tag87 = byteArrayOf(0x87.toByte())

    internal val tag88 = byteArrayOf(0x88.toByte())

    internal val tag89 = byteArrayOf(0x89.toByte())

    internal val tag8A = byteArrayOf(0x8A.toByte())

    internal val tag91 = byteArrayOf(0x91.toByte())

    internal val tag92 = byteArrayOf(0x92.toByte())

    internal val tag94 = byteArrayOf(0x94.toByte())

    internal val tag95 = byteArrayOf(0x95.toByte())

    internal val tag96 = byteArrayOf(0x96.toByte())

    internal val tag9A = byteArrayOf(0x9A.toByte())

    internal val tag9B = byteArrayOf(0x9B.toByte())

    internal val tag97 = byteArrayOf(0x97.toByte())

    internal val tag98 = byteArrayOf(0x98.toByte())

    internal val tag99 = byteArrayOf(0x99.toByte())

    internal val tag9D = byteArrayOf(0x9D.toByte())

    internal val tag9E = byteArrayOf(0x9E.toByte())

    /**
     * A two-byte tag. Under BER-TLV, a first byte whose low five bits are all set (0x7F) continues
     * the tag into the next byte.
     */
    internal val tag7F22 = byteArrayOf(0x7F.toByte(), 0x22.toByte())

}
