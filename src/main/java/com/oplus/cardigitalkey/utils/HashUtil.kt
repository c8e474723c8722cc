package com.oplus.cardigitalkey.utils

import org.bouncycastle.crypto.digests.a0_2

class HashUtil {
    companion object {
        fun digest(rawData: ByteArray): ByteArray {
            val digester = a0_2()
            digester.update(rawData, 0, rawData.size)
            val out = ByteArray(digester.digestSize)
            digester.doFinal(out, 0)
            return out
        }
    }
}
