/*
 * Function object that writes a key and value into a named provider-backed cache file through the
 * SAVE call. Instead of returning a value, it reports through the two Ref holders: res for success
 * and msg for a readable status.
 */
package com.calnotec

import android.content.ContentProviderClient
import android.os.Bundle
import kotlin.jvm.internal.Ref

class SaveCacheAction(
    private val res: Ref.BooleanRef,
    private val fileName: String,
    private val msg: Ref.ObjectRef<String>,
    private val key: String?,
    private val content: String?,
    private val mustEncrypted: Boolean
) : (ContentProviderClient?) -> Unit {

    @SuppressWarnings("kotlin:S117")
    override fun invoke(provider: ContentProviderClient?) {
        val _key = key
        val _content = content
        val _mustEncrypted = mustEncrypted
        val bundle = Bundle().apply {
            putString("EXTRA_SP_KEY", _key)
            putString("EXTRA_SP_VALUE", _content)
            putBoolean("EXTRA_SP_MUST_ENCRYPTED", _mustEncrypted)
        }
        val data = provider?.call("SAVE", fileName, bundle)
        // A null provider, a null reply and a missing EXTRA_RESULT all count as failure.
        res.element = data?.getBoolean("EXTRA_RESULT") ?: false
        // msg is derived from res, so the two are always written together and never disagree.
        msg.element = if (res.element) {
            "write $fileName success!"
        } else {
            "write $fileName error: Call provider error!"
        }
    }
}
