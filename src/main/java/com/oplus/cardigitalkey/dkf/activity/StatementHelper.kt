/*
 * Keeps the user's agreement to the statement as a boolean in DataStoreUtil, under one of two
 * keys. Writes go to the key chosen by statementKey. Both reads OR the two keys, so agreement
 * saved under either key counts.
 */
package com.oplus.cardigitalkey.dkf.activity

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.utils.DataStoreUtil
import com.oplus.coreapp.appfeature.AppFeatureProviderUtils
import kotlinx.coroutines.runBlocking

object StatementHelper {
    /**
     * Only the blocking read and the write take this lock; the suspend read does not.
     */
    private val lock = Any()

    private fun statementKey(): String {
        val isOplusCarActivated = AppFeatureProviderUtils.b(
            AppUtil.getAppContext().contentResolver, "os.carlink.ccc.rke", false
        )
        // A true result for "os.carlink.ccc.rke" sends writes to "statementstatus_rke"; false
        // sends them to "statementstatus".
        return if (isOplusCarActivated) {
            "statementstatus_rke"
        } else {
            "statementstatus"
        }
    }

    fun isAgreeUserStatement(context: Context): Boolean {
        synchronized(lock) {
            var agreeBool = false
            // runBlocking holds the calling thread, while it also holds the lock, until both reads
            // complete.
            runBlocking {
                agreeBool = DataStoreUtil.getInstance(context)
                    .getValue("statementstatus", false).or(
                        DataStoreUtil.getInstance(context)
                            .getValue("statementstatus_rke", false)
                    )
            }
            return agreeBool
        }
    }


    /**
     * Gives the same OR of both keys as isAgreeUserStatement, but without blocking or locking, so
     * it must run inside a coroutine.
     */
    suspend fun isAgreeUserStatementSuspend(context: Context): Boolean {
         val agreeBool = DataStoreUtil.getInstance(context)
            .getValue("statementstatus", false).or(
                DataStoreUtil.getInstance(context)
                    .getValue("statementstatus_rke", false)
            )
        return agreeBool
    }



    fun setAgreeUserStatement(context: Context, isAgree: Boolean) {
        synchronized(lock) {
            DataStoreUtil.getInstance(context).setValue(statementKey(), isAgree)
        }
    }
}
