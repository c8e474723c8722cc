/*
 * Immutable SDK settings. The private constructor means they can only be made through Builder. Its
 * setters return the builder for chaining, and fields left unset stay as empty strings and a 30000
 * ms timeout.
 */
package com.platform.usercenter.account.ams

import androidx.annotation.Keep

/**
 * SDK 配置：appId、appKey，以及同步等待的超时时间 timeout（毫秒，0 表示不限）
 */
@Keep
class AcAccountConfig private constructor(val appId: String, val appKey: String, val timeout: Long) {

    class Builder {
        private var appId = ""
        private var appKey = ""
        private var timeout = DEFAULT_TIMEOUT

        fun setAppId(appId: String) = apply { this.appId = appId }

        fun setAppKey(appKey: String) = apply { this.appKey = appKey }

        fun setTimeout(timeout: Long) = apply { this.timeout = timeout }

        /**
         * Copies the builder's current values, so a later change to the builder leaves this config
         * untouched.
         */
        fun create() = AcAccountConfig(appId, appKey, timeout)
    }

    private companion object {
        const val DEFAULT_TIMEOUT = 30000L
    }
}
