/*
 * Exposes key–value reads, writes and clears across process boundaries through
 * ContentProvider.call, with the method name choosing the action and arg naming the store file.
 * call takes a lock and routes to saveToFile, loadFromFile or clearCache. Each of these picks a
 * plain or encrypted store from SpManager, depending on the EXTRA_SP_MUST_ENCRYPTED flag in the
 * extras. The outcome goes back in a Bundle under EXTRA_RESULT. The query, insert, update, delete
 * and getType overrides do no work and return null or 0.
 */
package com.platform.usercenter.account.ams.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import androidx.annotation.Keep
import com.calnotec.SpManager
import com.calnotec.SpWrapper
import com.platform.usercenter.common.util.AcLogUtil
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

private const val TAG = "AcAccountSdkInitProvider"

@Keep
class AcAccountSdkInitProvider : ContentProvider() {

    /**
     * Bundle keys that both the caller and this provider use to pass the key, the value, the
     * encryption flag and the result.
     */
    companion object {
        const val EXTRA_SP_KEY = "EXTRA_SP_KEY"
        const val EXTRA_SP_VALUE = "EXTRA_SP_VALUE"
        const val EXTRA_SP_MUST_ENCRYPTED = "EXTRA_SP_MUST_ENCRYPTED" // sp需要加密
        const val EXTRA_RESULT = "EXTRA_RESULT"
    }

    /**
     * Saves and clears take the write lock, and loads take the read lock. Loads can therefore run
     * together, but none overlaps a save or a clear in this provider instance.
     */
    private val lock: ReentrantReadWriteLock by lazy { ReentrantReadWriteLock() }

    /**
     * Returning false when no context is attached marks the provider as not started. The helpers
     * below rely on context being non-null.
     */
    override fun onCreate(): Boolean {
        val ctx: Context? = context
        if (ctx == null) {
            AcLogUtil.e(TAG, "initialization context is null ")
            return false
        }
        AcLogUtil.i(TAG, "initialization accountSDKVersion=1.0.4.1 pkg name = ${ctx.packageName}")
        return true
    }

    /**
     * An empty or null arg returns null before the method is even looked at, so every handled call
     * needs a file name. For example, call("SAVE", "acct", extras with key "k" and value "v")
     * writes "k" to the plain store "acct".
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        AcLogUtil.i(TAG, "call method: $method, fileName: $arg")
        if (arg.isNullOrEmpty()) {
            return null
        }
        when (method) {
            "SAVE" -> {
                lock.write { return saveToFile(arg, extras) }
            }
            "LOAD" -> {
                lock.read { return loadFromFile(arg, extras) }
            }
            "CLEAR_CACHE" -> {
                lock.write { return clearCache(arg, extras) }
            }
            else -> {
                // Any unknown method name falls through to the ContentProvider default.
                return super.call(method, arg, extras)
            }
        }
    }

    /**
     * Reports false without touching any store when the extras, key or value are null or empty. An
     * empty string is never saved.
     */
    private fun saveToFile(fileName: String, extras: Bundle?): Bundle {
        val result = Bundle()
        if (extras == null) {
            result.putBoolean(EXTRA_RESULT, false)
            AcLogUtil.e(TAG, "saveToFile $fileName error! extras is null.")
            return result
        }
        val key = extras.getString(EXTRA_SP_KEY)
        if (key.isNullOrEmpty()) {
            result.putBoolean(EXTRA_RESULT, false)
            AcLogUtil.e(TAG, "saveToFile $fileName error! sp key is null.")
            return result
        }
        val value = extras.getString(EXTRA_SP_VALUE)
        if (value.isNullOrEmpty()) {
            result.putBoolean(EXTRA_RESULT, false)
            AcLogUtil.e(TAG, "saveToFile $fileName error! sp value is null.")
            return result
        }
        var isSaveSuccess = false

        // The encryption flag defaults to false, so the plain store is used unless the caller sets
        // it.
        val spStore: SpWrapper? = if (extras.getBoolean(EXTRA_SP_MUST_ENCRYPTED, false)) {
            SpManager.getEncryptedSp(fileName, context!!)
        } else {
            SpManager.getSp(fileName, context!!)
        }
        // When no store is returned, the result stays false.
        if (spStore != null) {
            isSaveSuccess = spStore.put(key, value)
        }

        AcLogUtil.i(TAG, "write file $fileName $isSaveSuccess")
        result.putBoolean(EXTRA_RESULT, isSaveSuccess)
        return result
    }

    /**
     * Clears either a single entry or a whole store, reporting success under EXTRA_RESULT.
     */
    private fun clearCache(fileName: String, extras: Bundle?): Bundle {
        val ctx = context
        val result = Bundle()
        if (ctx == null) {
            AcLogUtil.e(TAG, "clearCache error! context is null")
            result.putBoolean(EXTRA_RESULT, false)
            return result
        }
        // If anything in the block throws, the error is logged and the Bundle is returned without
        // EXTRA_RESULT set.
        try {
            // The encrypted store is chosen only when extras exist and the flag is true. Null
            // extras select the plain store.
            val spStore = if (extras?.getBoolean(EXTRA_SP_MUST_ENCRYPTED, false) != true) {
                SpManager.getSp(fileName, ctx)
            } else {
                SpManager.getEncryptedSp(fileName, ctx)
            }
            val key = extras?.getString(EXTRA_SP_KEY)
            // With a key, only that entry is removed. With no key, or null extras, the whole store
            // is cleared through clear2. A null store yields false.
            val clearResult = spStore?.let { clearSp ->
                if (key != null) {
                    clearSp.remove(key)
                } else {
                    clearSp.clear2(ctx)
                }
            } ?: false
            AcLogUtil.i(TAG, "clearCache file $fileName $clearResult")
            result.putBoolean(EXTRA_RESULT, clearResult)
        } catch (e: Throwable) {
            AcLogUtil.e(TAG, "clearCache file $fileName error! $e")
        }
        return result
    }

    /**
     * Returns null instead of a Bundle when the extras or key are missing, or when nothing is
     * stored.
     */
    private fun loadFromFile(fileName: String, extras: Bundle?): Bundle? {
        if (extras == null) {
            AcLogUtil.e(TAG, "loadFromFile $fileName error! extras is null.")
            return null
        }
        val key = extras.getString(EXTRA_SP_KEY)
        if (key.isNullOrEmpty()) {
            AcLogUtil.e(TAG, "loadFromFile $fileName error! sp key is null.")
            return null
        }
        var result: String? = null
        val isLoadSuccess = false
        val ctx = context!!
        val spStore = if (extras.getBoolean(EXTRA_SP_MUST_ENCRYPTED, false)) {
            SpManager.getEncryptedSp(fileName, ctx)
        } else {
            SpManager.getSp(fileName, ctx)
        }
        if (spStore != null) {
            // The "" default means a missing key and a stored empty string look the same to the
            // check below.
            result = spStore.get(key, "")
        }

        AcLogUtil.i(TAG, "loadFromFile $fileName finish, value is null? ${result.isNullOrEmpty() || isLoadSuccess}")
        // A found value is returned under EXTRA_RESULT as a String, unlike the Boolean that save
        // and clear return.
        return if (result.isNullOrEmpty()) {
            null
        } else {
            Bundle().apply { putString(EXTRA_RESULT, result) }
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
