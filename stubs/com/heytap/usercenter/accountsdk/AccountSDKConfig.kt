// Stand-in for the old account library's AccountSDKConfig (com.heytap.usercenter.accountsdk).
package com.heytap.usercenter.accountsdk

import android.content.Context

class AccountSDKConfig private constructor(
    val context: Context?,
    val env: ENV,
    val isOverseaOp: Boolean?,
    val extension: AcExtension?
) {
    enum class ENV { ENV_RELEASE, ENV_TEST_1, ENV_TEST_3, ENV_DEV, ENV_PRE }

    fun newBuilder(): Builder = Builder().context(context).env(env).setOverseaOp(isOverseaOp).extension(extension)

    class Builder {
        private var context: Context? = null
        private var env = ENV.ENV_RELEASE
        private var overseaOp: Boolean? = null
        private var extension: AcExtension? = null

        fun context(context: Context?) = apply { this.context = context?.applicationContext }
        fun env(env: ENV) = apply { this.env = env }
        fun setOverseaOp(overseaOp: Boolean?) = apply { this.overseaOp = overseaOp }
        fun extension(extension: AcExtension?) = apply { this.extension = extension }
        fun create() = AccountSDKConfig(context, env, overseaOp, extension)
    }
}
