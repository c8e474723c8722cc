/*
 * Holds a signature and a random number as a value object whose equality and hash go by array
 * contents, not references.
 */
package com.oplus.cardigitalkey.torderen.se.command

class RkeResponse(
    private val sign: ByteArray,
    private val randomNumber: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (null == other || javaClass != other.javaClass) return false

        other as RkeResponse

        if (!sign.contentEquals(other.sign)) return false
        if (!randomNumber.contentEquals(other.randomNumber)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sign.contentHashCode()
        result = 31 * result + randomNumber.contentHashCode()
        return result
    }

    override fun toString(): String {
        // Prints both arrays with contentToString, so bytes show as signed decimal lists such as
        // [-1, 16] rather than hex.
        return "RkeResponse(sign=${sign.contentToString()}, randomNumber=${randomNumber.contentToString()})"
    }

}
