// Stand-in for the vendor crypto SDK (com.allawn.cryptography): the parameters lack a key or data.
package com.allawn.cryptography.exception

class InvalidArgumentException(message: String?) : RuntimeException(message)
