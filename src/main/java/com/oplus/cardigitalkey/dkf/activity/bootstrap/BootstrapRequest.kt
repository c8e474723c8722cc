/*
 * Wraps the launch Intent and exposes only read-only lookups of its extras.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

import android.content.Intent

/**
 * 请求类，目前是对[Intent]的封装
 *
 * @param intent 启动页的 Intent
 */
class BootstrapRequest(intent: Intent) {

    private val intent: Intent = intent

    fun hasExtra(name: String): Boolean {
        return intent.hasExtra(name)
    }

    /**
     * Intent.getBooleanExtra returns defaultValue when the extra is missing, so an absent flag
     * reads as false unless a caller passes otherwise.
     */
    fun checkFlag(name: String, defaultValue: Boolean = false): Boolean {
        return intent.getBooleanExtra(name, defaultValue)
    }

    /**
     * Returns null when the extra is absent.
     */
    fun getString(name: String): String? {
        return intent.getStringExtra(name)
    }

    fun getStringArray(name: String): Array<String>? {
        return intent.getStringArrayExtra(name)
    }

    private val action: String? = intent.action

    companion object
}
