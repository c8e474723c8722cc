/*
 * Computes a BouncyCastle SHA-256 digest of the whole array, returning 32 bytes; even an empty
 * array yields a full digest.
 */
package com.oplus.cardigitalkey.utils

import org.bouncycastle.crypto.digests.SHA256Digest

class HashUtil {
    companion object {
        @JvmStatic
        fun digest(rawData: ByteArray): ByteArray {
            val digester = SHA256Digest()
            digester.update(rawData, 0, rawData.size)
            val out = ByteArray(digester.digestSize)
            digester.doFinal(out, 0)
            return out
        }
    }
}
