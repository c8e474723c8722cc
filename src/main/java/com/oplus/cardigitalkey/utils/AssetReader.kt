/*
 * Reads a whole asset into a string in 1 KB chunks through an in-memory buffer, returning null
 * when either argument is null. A missing asset surfaces as an IOException from AssetManager.open.
 */
package com.oplus.cardigitalkey.utils

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException

class AssetReader {

    companion object {
        @Throws(IOException::class)
        fun readAssetText(context: Context?, assetName: String?): String? {
            if (context != null && assetName != null) {
                val inputStream = context.assets.open(assetName)
                val outputStream = ByteArrayOutputStream()
                val buffer = ByteArray(1_024)

                var length: Int

                while (inputStream.read(buffer).also { length = it } != -1) {
                    outputStream.write(buffer, 0, length)
                }

                outputStream.close()
                inputStream.close()

                // The collected bytes are decoded with the platform default charset.
                return outputStream.toString()
            } else {
                return null
            }

        }
    }
}
