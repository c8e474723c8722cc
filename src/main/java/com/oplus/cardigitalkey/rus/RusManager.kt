/*
 * Holds one process-wide manager that owns the whitelist handler and the receiver for
 * config-update broadcasts. start ties them together: it registers the handler with the receiver,
 * registers the receiver for the update broadcast, and then loads the current whitelist.
 */
package com.oplus.cardigitalkey.rus

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter

class RusManager {
    private val context: Context

    private val receiver: RusBroadcastReceiver = RusBroadcastReceiver()

    var handler: AppWhiteListRusHandler
        private set

    private constructor(context: Context) {
        this.context = context
        handler = AppWhiteListRusHandler(context)
    }

    fun start() {
        // The key matches WHITELIST_FILE_NAME in AppWhiteListRusHandler.
        receiver.registerHandler("app_dkf_torderen_app_white_list", handler)
        val intentFilter = IntentFilter()
        val broadcastAction = "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS"
        intentFilter.addAction(broadcastAction)
        // Only senders holding the given permission are delivered. The receiver is exported so
        // that the broadcast can come from outside this app.
        context.registerReceiver(
            receiver, IntentFilter(intentFilter),
            "oplus.permission.OPLUS_COMPONENT_SAFE", null,
            Context.RECEIVER_EXPORTED
        )
        handler.loadWhiteList()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: RusManager? = null

        @Synchronized
        fun getInstance(ctx: Context): RusManager {
            if (instance == null) {
                // Stores the application context rather than the caller's; calls after the first
                // ignore their ctx.
                instance = RusManager(ctx.applicationContext)
            }
            return instance!!
        }
    }
}
