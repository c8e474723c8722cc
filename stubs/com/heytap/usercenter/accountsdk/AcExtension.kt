// Stand-in for the old account library's AcExtension (com.heytap.usercenter.accountsdk), which
// apps set in AccountSDKConfig to tell the library about their state.
package com.heytap.usercenter.accountsdk

interface AcExtension {
    fun isForeground(): Boolean
    fun isShowAcPage(): Boolean
}
