/*
 * Routes ROM update success broadcasts to listeners keyed by config file name, and calls
 * onConfigUpdated for each listed file that has a registered listener.
 */
package com.oplus.cardigitalkey.rus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RusBroadcastReceiver : BroadcastReceiver() {

    private val handlers = mutableMapOf<String, RusRomUpdateListener>()

    fun registerHandler(rusFile: String, rusHandler: RusRomUpdateListener) {
        // A second registration for the same file name replaces the earlier listener.
        handlers[rusFile] = rusHandler
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS" -> {
                // A missing list does nothing, and listed names with no listener are skipped.
                val configList = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST")
                configList?.forEach {
                    handlers[it]?.onConfigUpdated()
                }
            }
        }
    }

    fun interface RusRomUpdateListener {
        fun onConfigUpdated()
    }

    companion object {
    }
}
