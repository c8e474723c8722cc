// Stand-in for the old account library's AccountAgent (com.heytap.usercenter.accountsdk): answers
// from the signed-in user the stand-in UserCenterService holds; refuses while signed out.
package com.heytap.usercenter.accountsdk

import android.content.Context
import com.heytap.usercenter.accountsdk.http.AccountNameTask
import com.heytap.usercenter.accountsdk.model.AccountEntity
import com.heytap.usercenter.accountsdk.model.SignInAccount

object AccountAgent {

    @JvmStatic
    fun isLogin(context: Context, appId: String): Boolean = UserCenterService.currentUser() != null

    @JvmStatic
    fun getToken(context: Context, appId: String): String? = UserCenterService.currentUser()?.token

    @JvmStatic
    fun getAccountEntity(context: Context, appId: String): AccountEntity? =
        UserCenterService.currentUser()?.let { AccountEntity(it.ssoid, it.token) }

    /**
     * The signed-in account, from the account app's state; answered on the calling thread.
     */
    @JvmStatic
    fun getSignInAccount(context: Context, appId: String, callback: AccountNameTask.onReqAccountCallback) {
        callback.onReqStart()
        callback.onReqFinish(signInAccount())
    }

    /**
     * Sign-in request. With a signed-in user it answers that user's account. Signed out, the
     * account app would show its login page (AcExtension.isShowAcPage) for the user to sign in;
     * the stand-in has no page, so it answers not-login either way.
     */
    @JvmStatic
    fun reqSignInAccount(context: Context, appId: String, callback: AccountNameTask.onReqAccountCallback) {
        callback.onReqStart()
        if (UserCenterService.currentUser() == null && AccountAgentClient.get().config?.extension?.isShowAcPage() == true) {
            callback.onReqLoading()
        }
        callback.onReqFinish(signInAccount())
    }

    private fun signInAccount(): SignInAccount {
        val user = UserCenterService.currentUser()
            ?: return SignInAccount(false, null, null, UserCenterService.CODE_NOT_LOGIN, "not login", null)
        return SignInAccount(
            true, user.token, UserCenterService.deviceId, UserCenterService.CODE_SUCCESS, "success",
            SignInAccount.UserInfo(user.ssoid, user.userName)
        )
    }
}
