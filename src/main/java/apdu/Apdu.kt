/*
 * Parses a raw command APDU into header bytes, an optional Lc with its data field and an optional
 * Le, and rebuilds the same layout from those fields. The constructor picks the case from the
 * total length and the Lc byte. toByteArray writes the fields back in header, Lc, data, Le order,
 * and isValidCase compares that rebuilt length with what the case requires. equals and hashCode
 * cover every field, and they compare the data field by content.
 */
package apdu

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.Objects

class Apdu(apdu: ByteArray) {

    private val cla: Byte
    val ins: Byte
    val p1: Byte
    val p2: Byte
    val lc: Byte?
    private val le: Byte?
    val payload: ByteArray

    /**
     * At least four bytes are required, because a shorter array makes the header reads throw
     * BufferUnderflowException. Big-endian order has no effect here because only single bytes are
     * read.
     */
    init {
        val buf = ByteBuffer.wrap(apdu)
        buf.order(ByteOrder.BIG_ENDIAN)
        cla = buf.get()
        ins = buf.get()
        p1 = buf.get()
        p2 = buf.get()

        val l = apdu.size

        // Exactly five bytes means the fifth byte is Le and there is no data. Longer input treats
        // the fifth byte as Lc. For example, in 00 A4 04 00 02 3F 00, Lc is 2 and the data is 3F
        // 00; 2 + 5 equals the size 7, so Le stays null, and one extra trailing byte would become
        // Le. Input shorter than 5 + Lc throws, and any bytes after Le are ignored.
        if (l >= 5) {
            if (apdu.size == 5) {
                lc = null
                payload = byteArrayOf()
                le = buf.get()
            } else {
                lc = buf.get()
                // Masking keeps Lc unsigned, so 0x80 reads as 128 data bytes rather than a
                // negative size.
                payload = ByteArray(lc!!.toInt() and 0xFF)
                buf.get(payload)
                le = if ((apdu[4].toInt() and 0xFF) + 5 != apdu.size)
                    buf.get()
                else
                    null
            }
        } else {
            lc = null
            payload = byteArrayOf()
            le = null
        }
    }

    /**
     * Returns apdu bytes
     * @return apdu bytes
     */
    fun toByteArray(): ByteArray {
        // The size is 4, plus 1 + Lc when Lc is present, plus 1 for Le. Parsing makes the data
        // length equal Lc, so the writes below fill the buffer exactly.
        val b: ByteBuffer = ByteBuffer.allocate(4 + (if (lc == null) 0 else 1 + (lc!!.toInt() and 0xFF)) + (if (le == null) 0 else 1))
        b.put(cla)
        b.put(ins)
        b.put(p1)
        b.put(p2)
        if (lc != null) {
            b.put(lc)
        }
        if (payload.isNotEmpty()) {
            b.put(payload)
        }
        if (le != null) {
            b.put(le)
        }
        return b.array()
    }

    /**
     * Checks whether the lengths of this apdu are consistent with its case
     * @return true if the apdu is a valid case
     */
    fun isValidCase(): Boolean {

        if (payload.isEmpty()) {
            if (lc == null) {
                if (le == null) {
                    // Valid APDU Case 1
                    return toByteArray().size == 4
                } else {
                    // Valid APDU Case 2
                    return toByteArray().size == 5
                }
            } else {
                // With Lc 0 the expected length is 4 + 1 = 5, or 6 when an Le follows.
                if (lc == 0.toByte()) {
                    if (le == null) {
                        // Lc of zero without payload
                        return toByteArray().size == 5
                    } else {
                        // Valid APDU Case 1 ext
                        return toByteArray().size == 6
                    }
                }
            }
        }

        // The infix and binds tighter than ==, so the unsigned Lc is what gets compared with the
        // data length.
        return if (lc != null && lc!!.toInt() and 0xFF == payload.size) {
            // Valid APDU Case 3
            true
        } else false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Apdu) return false

        return cla == other.cla &&
                ins == other.ins &&
                p1 == other.p1 &&
                p2 == other.p2 &&
                lc == other.lc &&
                le == other.le &&
                Arrays.equals(payload, other.payload)
    }

    override fun hashCode(): Int {
        var result = Objects.hash(cla, ins, p1, p2, lc, le)
        result = 31 * result + Arrays.hashCode(payload)
        return result
    }

    /**
     * Bytes print as signed decimals, so an INS of 0xA4 shows as -92.
     */
    override fun toString(): String {
        return "Apdu{" +
                "cla=" + cla +
                ", ins=" + ins +
                ", p1=" + p1 +
                ", p2=" + p2 +
                ", lc=" + lc +
                ", le=" + le +
                ", payload=" + Arrays.toString(payload) +
                '}'
    }

}
