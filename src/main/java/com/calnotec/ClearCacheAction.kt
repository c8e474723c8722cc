/*
 * Function object that asks a ContentProvider to clear a named cache file, or one key in it, and
 * reports whether the provider confirmed success.
 */
package com.calnotec

import android.content.ContentProviderClient
import android.os.Bundle
import com.platform.usercenter.common.util.AcLogUtil

class ClearCacheAction(
    private val fileName: String,
    private val key: String?,
    private val mustEncrypted: Boolean
) : (ContentProviderClient?) -> Boolean {

    override fun invoke(provider: ContentProviderClient?): Boolean {
        if (null == provider) {
            AcLogUtil.e("AcRequestHelper", "clear file $fileName failed: provider is null")
            return false
        }
        val bundle = Bundle().apply {
            // With a null key, EXTRA_SP_KEY is left out of the Bundle entirely, unlike
            // LoadCacheAction, which puts the null value.
            key?.let {
                putString("EXTRA_SP_KEY", it)
            }
            putBoolean("EXTRA_SP_MUST_ENCRYPTED", mustEncrypted)
        }
        val data = provider.call("CLEAR_CACHE", fileName, bundle)
        // A null reply Bundle, or one lacking EXTRA_RESULT, gives false.
        var result = false
        data?.run {
            result = getBoolean("EXTRA_RESULT")
        }
        AcLogUtil.i("AcRequestHelper", "clear file $fileName $result")
        return result
    }
}
