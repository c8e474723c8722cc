/*
 * Pairs the wrapped key with the encrypted content that encryptBody returns.
 */
package com.privinor.utils

import androidx.annotation.Keep

@Keep
data class EncryptRequestBean(

    val key: String,
    val content: String
)
