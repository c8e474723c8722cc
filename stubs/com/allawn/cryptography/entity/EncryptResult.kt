// Stand-in for the vendor crypto SDK (com.allawn.cryptography): the result of an encryption, the
// cipher text (with the GCM tag) and the IV that was used.
package com.allawn.cryptography.entity

class EncryptResult(private val cipherText: ByteArray, private val iv: ByteArray) {
    fun cipherText(): ByteArray = cipherText

    fun a(): ByteArray = cipherText

    fun b(): ByteArray = iv
}
