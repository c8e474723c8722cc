// Stand-in for the vendor crypto SDK (com.allawn.cryptography), which no registry serves: the
// parameters of one AES-GCM operation, carried out by crypto.CryptoEngine through javax.crypto.
package com.allawn.cryptography.entity

import java.security.Key

class CryptoParameters private constructor(
    val algorithm: AlgorithmEnum,
    val inputData: ByteArray?,
    val key: Key?,
    val iv: ByteArray?,
    val aeadTagLength: Int
) {
    enum class AlgorithmEnum(val transformation: String) {
        AES_GCM_NoPadding("AES/GCM/NoPadding")
    }

    class Builder {
        private var algorithm = AlgorithmEnum.AES_GCM_NoPadding
        private var inputData: ByteArray? = null
        private var key: Key? = null
        private var iv: ByteArray? = null
        private var aeadTagLength = 128

        fun setAlgorithm(algorithm: AlgorithmEnum) = apply { this.algorithm = algorithm }
        fun setInputData(data: ByteArray?) = apply { inputData = data }
        fun setKey(key: Key) = apply { this.key = key }
        fun setIv(iv: ByteArray) = apply { this.iv = iv }
        fun setAEADTagLength(bits: Int) = apply { aeadTagLength = bits }
        fun build() = CryptoParameters(algorithm, inputData, key, iv, aeadTagLength)
    }
}
