/*
 * Builds two-byte ISO 7816 status words for the phone's replies, either by copying a StatusWords
 * constant or by making one with sw. Several names share one word (6700, 6985, 6F00), so callers
 * choose by meaning and still get identical bytes.
 */
package com.oplus.cardigitalkey.utils

import apdu.StatusWords

/**
 * Status words the phone answers the car's APDUs with. Each call returns a fresh array.
 */
object ApduResponses {

    /**
     * Keeps only the low byte of each Int, e.g. 0x6F stays 0x6F and 0x99 becomes the signed byte
     * -103.
     */
    private fun sw(sw1: Int, sw2: Int) = byteArrayOf(sw1.toByte(), sw2.toByte())

    /**
     * A getter rather than a stored array, so each read builds a new pair of bytes that no caller
     * shares.
     */
    val DEFAULT_RESPONSE: ByteArray get() = sw(0x6F, 0x00)

    fun defaultResponse(): ByteArray = DEFAULT_RESPONSE

    fun success(): ByteArray = StatusWords.sw9000.copyOf()

    fun responseBytes(): ByteArray = StatusWords.sw9000.copyOf()

    fun wrongLength(): ByteArray = StatusWords.sw6700.copyOf()

    fun lengthWrong(): ByteArray = StatusWords.sw6700.copyOf()

    fun badRequest(): ByteArray = StatusWords.sw6700.copyOf()

    fun invalidData(): ByteArray = sw(0x69, 0x84)

    fun dataError(): ByteArray = StatusWords.sw6A80.copyOf()

    fun invalidParameter(): ByteArray = StatusWords.sw6A86.copyOf()

    fun dataNotFound(): ByteArray = StatusWords.sw6A88.copyOf()

    fun commandNotMatch(): ByteArray = StatusWords.sw6D00.copyOf()

    fun notSeCommand(): ByteArray = StatusWords.sw6E00.copyOf()

    fun conditionsNotSatisfied(): ByteArray = StatusWords.sw6985.copyOf()

    fun phaseWrongCreate(): ByteArray = StatusWords.sw6985.copyOf()

    fun phaseWrongCert(): ByteArray = StatusWords.sw6985.copyOf()

    fun failure(): ByteArray = StatusWords.sw6982.copyOf()

    fun notSelected(): ByteArray = sw(0x69, 0x99)

    fun commandFailed(): ByteArray = sw(0x6F, 0x00)

    fun seNoResponse(): ByteArray = sw(0x6F, 0x00)

    fun noResponse(): ByteArray = sw(0x6F, 0x00)
}
