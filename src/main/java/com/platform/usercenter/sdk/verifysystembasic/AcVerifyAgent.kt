/*
 * Launches the account app's verification screen from the caller's activity and routes the outcome
 * back through VerifySysCallBack. The target package comes first from AccountPackageResolver. If
 * that returns null, it falls back to the owner of the open ContentProvider, then to the first
 * installed package in a fixed candidate list. The launch goes ahead only if that package has an
 * activity for the verify action and VerifyLauncher accepts it. The callback and param are then
 * parked on VerifyLauncher, and a Messenger on its handler is attached so the reply can reach
 * them. If either check fails, or startActivity throws, the callback receives a failure result at
 * once.
 */
package com.platform.usercenter.sdk.verifysystembasic

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Messenger

import androidx.annotation.Keep

import com.calnotec.AccountPackageResolver
import com.calnotec.VerifyLauncher
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.constants.AcConstants
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.sdk.verifysystembasic.callback.VerifySysCallBack
import com.platform.usercenter.sdk.verifysystembasic.data.AcAppInfo
import com.platform.usercenter.sdk.verifysystembasic.data.AcInnerVerifyResultData
import com.platform.usercenter.sdk.verifysystembasic.data.AcVerifyResultData
import com.platform.usercenter.sdk.verifysystembasic.data.VerifyBusinessParamConfig
import com.platform.usercenter.sdk.verifysystembasic.data.VerifyParam

import util.AppVersionUtil

@Keep
class AcVerifyAgent {

    companion object {

        private const val TAG = "AcVerifyAgent"

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun startVerifyForResult(activity: Activity, param: VerifyParam, callBack: VerifySysCallBack) {
            AcLogUtil.i(TAG, "startOperateVerify")
            val context = activity.applicationContext

            // The resolver's answer takes priority; the provider lookup and the installed-package
            // chain below run only when it returns null.
            var accountPkgName = AccountPackageResolver.findPackageName(context)
            if (accountPkgName == null) {
                // 先通过开放的 ContentProvider 查找账号应用
                val cloudPackageName = context.packageManager.resolveContentProvider(
                    "com.usercenter.authorities.provider.open",
                    0
                )?.packageName

                // Candidates are tried strictly in this order and the first one that is installed
                // wins, so reordering the branches changes which account app is targeted when
                // several are present.
                accountPkgName = if (cloudPackageName != null) {
                    cloudPackageName
                } else if (AppVersionUtil.isPackageInstalled(context, AcConstants.getPackageNameNewUserCenterXor8())) {
                    AcConstants.getPackageNameNewUserCenterXor8()
                } else if (AppVersionUtil.isPackageInstalled(context, AcConstants.getHTPackageName())) {
                    AcConstants.getHTPackageName()
                } else if (AppVersionUtil.isPackageInstalled(context, AcConstants.getGreenPackageName())) {
                    AcConstants.getGreenPackageName()
                } else if (AppVersionUtil.isPackageInstalled(context, AcConstants.PACKAGE_NAME_OPUSERCENTER)) {
                    AcConstants.PACKAGE_NAME_OPUSERCENTER
                } else if (AppVersionUtil.isPackageInstalled(context, AcConstants.PACKAGE_NAME_OPS_ACCOUNT)) {
                    AcConstants.PACKAGE_NAME_OPS_ACCOUNT
                } else if (AppVersionUtil.isPackageInstalled(context, AcConstants.getPackageNameNewAccountUserCenterXor8())) {
                    AcConstants.getPackageNameNewAccountUserCenterXor8()
                } else {
                    ""
                }
            }

            val intent = Intent(AcConstants.getVerifyActionStr())
            intent.setPackage(accountPkgName)

            AcLogUtil.i(TAG, "startVerifyForResult apk")

            // Both conditions are required: at least one activity in the chosen package must match
            // the verify action, and VerifyLauncher must report the package as supported. Failing
            // either leads to the VERIFY_APP_VERSION_NOT_SUPPORT branch.
            if ((context.packageManager?.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)?.size)!! > 0 &&
                VerifyLauncher.isVerifyAppSupported(activity, accountPkgName)
            ) {
                // These are set before startActivity so that they are in place when the result
                // arrives through VerifyLauncher.handler. They are single shared slots, so a
                // second call replaces the first call's callback and param.
                VerifyLauncher.callBack = callBack
                VerifyLauncher.param = param
                // 传递调用方的包名和版本号
                val appInfo = AcAppInfo()
                appInfo.packageName = activity.packageName
                // The caller's own package name and version name travel as JSON under the app-info
                // extra, so the account app can identify who asked for verification.
                appInfo.appVersion = AppVersionUtil.getVersionName(activity, activity.packageName)
                intent.putExtra(
                    AcConstants.getExtraNameAppInfoXor8(),
                    AcAppInfo.toJson(appInfo)
                )

                // Each VerifyParam field is copied one-to-one into the builder, with mk feeding
                // bizk and ms feeding bizs. The built config is attached under KEY_VERIFY_PARAM.
                intent.putExtra(
                    AcConstants.KEY_VERIFY_PARAM,
                    VerifyBusinessParamConfig.Builder()
                        .addUserToken(param.userToken)
                        .bizk(param.mk)
                        .bizs(param.ms)
                        .businessId(param.businessId)
                        .appId(param.appId)
                        .processToken(param.processToken)
                        .ssoId(param.ssoId)
                        .requestCode(param.requestCode)
                        .operateType(param.operateType)
                        .create()
                )
                // The Messenger wraps VerifyLauncher.handler, which gives the launched activity a
                // channel to post its result back into this process.
                val messenger = Messenger(VerifyLauncher.handler)
                intent.putExtra(AcConstants.KEY_MESSENGER, messenger)
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    AcLogUtil.e("ApkInfoUtil", "startAccountApk", e)
                    // When the launch fails, the exception message becomes the result message, and
                    // the callback fires synchronously on the calling thread.
                    val data = AcInnerVerifyResultData(
                        AcConstants.VERIFY_RESULT_CODE_FAILED,
                        e.message,
                        null
                    )
                    val businessId = param.businessId
                    val requestCode = param.requestCode
                    val operateType = param.operateType
                    // The comparison ignores case, so "verify_type" also selects the verify
                    // failure code. Any other operateType, including null, is reported with
                    // COMPLETE_RESULT_CODE_FAILED instead.
                    if ("VERIFY_TYPE".equals(operateType, true)) {
                        callBack.callBack(
                            AcVerifyResultData(
                                ResponseEnum.VERIFY_RESULT_CODE_FAILED.code,
                                data.msg,
                                null,
                                businessId,
                                requestCode
                            )
                        )
                    } else {
                        callBack.callBack(
                            AcVerifyResultData(
                                ResponseEnum.COMPLETE_RESULT_CODE_FAILED.code,
                                data.msg,
                                null,
                                businessId,
                                requestCode
                            )
                        )
                    }
                }
            } else {
                // Only code, msg and businessId are filled in here. requestCode keeps the default
                // of the no-argument constructor, unlike the launch-failure path, which passes it
                // through.
                val data = AcVerifyResultData()
                data.code = ResponseEnum.VERIFY_APP_VERSION_NOT_SUPPORT.code
                data.msg = ResponseEnum.VERIFY_APP_VERSION_NOT_SUPPORT.remark
                data.businessId = param.businessId
                callBack.callBack(data)
                AcLogUtil.e(TAG, "not supprot verify")
            }
        }
    }
}
