// Stand-in for the vendor crypto SDK (com.allawn.cryptography): an encryption or decryption failed.
package com.allawn.cryptography

class EncryptException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
