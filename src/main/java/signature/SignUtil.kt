package signature

import java.security.MessageDigest

object SignUtil {
    /**
     * Lowercase hex SHA-256 of the UTF-8 text.
     */
    @JvmStatic
    fun sign(content: String): String =
        MessageDigest.getInstance("SHA-256").digest(content.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
