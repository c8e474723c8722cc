// Stand-in for the old account library's AccountHelper (com.heytap.usercenter.accountsdk.helper):
// the intent that opens the account app's settings.
package com.heytap.usercenter.accountsdk.helper

import android.content.Context
import android.content.Intent

object AccountHelper {
    const val ACTION_USER_CENTER = "com.heytap.usercenter.action.ACCOUNT_SETTINGS"

    @JvmStatic
    fun getUserCenterIntent(context: Context): Intent =
        Intent(ACTION_USER_CENTER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
