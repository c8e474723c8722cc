/*
 * Function object that loads a cache entry through the provider's LOAD call and parses the
 * returned JSON string into clazz.
 */
package com.calnotec

import android.content.ContentProviderClient
import android.os.Bundle
import com.platform.usercenter.common.util.AcLogUtil
import json.JsonUtil

class LoadCacheAction<T>(
    private val fileName: String,
    private val clazz: Class<T>,
    private val key: String?,
    private val mustEncrypted: Boolean
) : (ContentProviderClient?) -> T? {

    override fun invoke(provider: ContentProviderClient?): T? {
        val bundle = Bundle().apply {
            putString("EXTRA_SP_KEY", key)
            putBoolean("EXTRA_SP_MUST_ENCRYPTED", mustEncrypted)
        }
        // A null provider skips the call and ends in the empty-content branch, so it returns null
        // just as a missing entry does.
        val data = provider?.call("LOAD", fileName, bundle)
        val content = data?.getString("EXTRA_RESULT")
        if (content.isNullOrEmpty()) {
            AcLogUtil.e("AcRequestHelper", "load cache $fileName , content is null")
            return null
        }
        // Parsing can still yield null even with content; the log line below records whether that
        // happened.
        val res = JsonUtil.fromJson(content, clazz)
        AcLogUtil.i("AcRequestHelper", "load cache $fileName finish, bean is null? ${res == null}")
        return res
    }
}
