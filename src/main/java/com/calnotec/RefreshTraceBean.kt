/*
 * Holds four strings as one value, with the equality and copy functions a data class generates.
 */
package com.calnotec

data class RefreshTraceBean(
        val accessToken: String,
        val refreshToken: String,
        val pkgSign: String,
        val deviceId: String
)
