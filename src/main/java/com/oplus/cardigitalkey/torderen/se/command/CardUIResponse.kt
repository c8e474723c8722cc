/*
 * Holds the host challenge, card challenge and card cryptogram from one secure-channel handshake,
 * with equality, hashing and text form based on array contents rather than array identity.
 */
package com.oplus.cardigitalkey.torderen.se.command

class CardUIResponse(
    val hostChallenge: ByteArray,
    val cardChallenge: ByteArray,
    val cardCryptogram: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so a subclass instance never equals a
        // CardUIResponse.
        if (null == other || javaClass != other.javaClass) return false

        other as CardUIResponse

        if (!hostChallenge.contentEquals(other.hostChallenge)) return false
        if (!cardChallenge.contentEquals(other.cardChallenge)) return false
        if (!cardCryptogram.contentEquals(other.cardCryptogram)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = hostChallenge.contentHashCode()
        result = 31 * result + cardChallenge.contentHashCode()
        result = 31 * result + cardCryptogram.contentHashCode()
        return result
    }

    override fun toString(): String {
        // Lists every byte of all three arrays as signed decimal values.
        return "CardUIResponse(hostChallenge=${hostChallenge.contentToString()}, cardChallenge=${cardChallenge.contentToString()}, cardCryptogram=${cardCryptogram.contentToString()})"
    }

}
