/*
 * Builds and caches SpWrapper instances by file name. It prefers encrypted preferences and falls
 * back to plain ones when encryption setup throws. getSp calls getEncryptedSp first and calls
 * getPlainSp only when that returns null. Both share one cache, so whichever wrapper is cached
 * first for a name is returned by every later call for that name.
 */
package com.calnotec

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.platform.usercenter.common.util.AcLogUtil

/**
 * SharedPreferences 管理类
 */
object SpManager {
    /**
     * Keyed by file name only, not by whether the wrapper is encrypted.
     */
    val spCache by lazy {
        HashMap<String, SpWrapper>()
    }

    fun getPlainSp(fileName: String, context: Context): SpWrapper =
            spCache[fileName] ?: context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                .run {
                    SpWrapper(this, false, fileName).also { spCache[fileName] = it }
                }

    fun getEncryptedSp(fileName: String, context: Context): SpWrapper? =
            spCache[fileName] ?: try {
                    // Uses an AES256-GCM master key; key names are encrypted with AES256-SIV and
                    // values with AES256-GCM.
                    val mainKey =
                        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

                    EncryptedSharedPreferences
                            .create(context, fileName,
                                    mainKey,
                                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                            .run {
                        AcLogUtil.i("AcSpUtils", "create EncryptedSharedPreferences for $fileName")
                        SpWrapper(this, true, fileName).also { spCache[fileName] = it }
                    }
                } catch (th: Throwable) {
                AcLogUtil.e("AcSpUtils", "getEncryptedSp error! $th")
                null
            }

    fun getSp(fileName: String, context: Context): SpWrapper = getEncryptedSp(fileName, context)
            ?: getPlainSp(fileName, context)
}
