/*
 * SDK extension installed by initSdk, reporting foreground state and a fixed show-page flag.
 */
package com.calnotec

import com.heytap.usercenter.accountsdk.AcExtension

internal class ShowPageExtension(private val showPage: Boolean) : AcExtension {
    override fun isForeground(): Boolean {
        return ForegroundMonitor.getInstance().isForeground
    }

    override fun isShowAcPage(): Boolean {
        return showPage
    }
}
