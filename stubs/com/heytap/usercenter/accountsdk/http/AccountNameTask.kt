// Stand-in for the old account library's AccountNameTask callback type (com.heytap.usercenter.accountsdk).
package com.heytap.usercenter.accountsdk.http

class AccountNameTask {
    interface onReqAccountCallback {
        fun onReqStart()
        fun onReqLoading()
        fun onReqFinish(o: Any?)
    }
}
