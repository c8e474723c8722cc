// Stand-in for the old account library's SignInAccount / AccountEntity models
// (com.heytap.usercenter.accountsdk.model).
package com.heytap.usercenter.accountsdk.model

class SignInAccount(
    @JvmField val isLogin: Boolean,
    @JvmField val token: String?,
    @JvmField val deviceId: String?,
    @JvmField val resultCode: String,
    @JvmField val resultMsg: String?,
    @JvmField val userInfo: UserInfo?
) {
    class UserInfo(@JvmField val ssoid: String?, @JvmField val userName: String?) {
        @JvmField var country: String? = null
        @JvmField var avatarUrl: String? = null
        @JvmField var accountName: String? = userName
        @JvmField var gender: String? = null
        @JvmField var classifyByAge: String? = null
        @JvmField var status: String? = null
        @JvmField var boundPhone: String? = null
        @JvmField var boundEmail: String? = null
        @JvmField var userNameNeedModify: Boolean = false
        @JvmField var registerTime: Long? = null
    }
}

class AccountEntity(@JvmField val ssoid: String?, @JvmField val authToken: String?)
