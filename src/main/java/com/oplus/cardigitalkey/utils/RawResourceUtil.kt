/*
 * Loads a raw Android resource fully into memory, returning an empty array when opening or reading
 * fails.
 */
package com.oplus.cardigitalkey.utils

import android.content.Context
import android.content.res.Resources
import java.io.IOException
import java.io.InputStream

class RawResourceUtil {
    companion object {

        fun readRawResource(resourceID: Int, context: Context): ByteArray {
            val res: Resources = context.resources
            var iss: InputStream? = null
            try {
                iss = res.openRawResource(resourceID)

                // The buffer is sized from available() and filled by one read call. On any
                // exception the stream is closed if it was opened, and an empty array comes back,
                // the same result as an empty resource.
                val length: Int = iss.available()
                val buffer = ByteArray(length)

                iss.read(buffer)

                iss.close()

                return buffer

            } catch (e: Exception) {
                if (iss != null) {
                    try {
                        iss.close()
                    } catch (e1: IOException) {
                        return ByteArray(0)
                    }
                }
            }
            return ByteArray(0)
        }
    }
}
