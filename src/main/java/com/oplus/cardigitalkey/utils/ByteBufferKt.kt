/*
 * Reads the next size bytes from a ByteBuffer, advancing its position.
 */
package com.oplus.cardigitalkey.utils

import java.nio.ByteBuffer

fun ByteBuffer.readBytes(size: Int): ByteArray {
    val bytes = ByteArray(size)
    this.get(bytes)
    return bytes
}
