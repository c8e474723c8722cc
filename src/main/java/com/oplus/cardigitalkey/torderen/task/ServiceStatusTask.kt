/*
 * Checks in order whether the device and caller can use the digital key service, throwing
 * ApiException at the first failed check; success returns Unit. The checks are NFC support, IRK
 * scan support when the caller's package needs it, the app's version against a per-package
 * minimum, and agreement to the user statement.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import android.content.pm.PackageManager
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.ble.ccc.scan.isIrkSupported
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ErrorMessages
import org.torderen.android.digitalkey.ResultCallback

/**
 * Task for getting service status.
 */
class ServiceStatusTask(callback: ResultCallback<Unit>) :
    AbstractTORDERENCallbackTask<Unit>(callback) {


    override suspend fun doExecute(
        context: Context, scope: CoroutineScope,
        callInfo: CallInfo
    ) {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            throw ApiException(
                20010,
                "not support nfc"
            )
        }
        // IRK support is only checked when RusManager marks the calling package as needing it;
        // otherwise isIrkSupported is not consulted.
        if (RusManager.getInstance(context).handler.isSupportIrkByPackage(callInfo.packageName) &&
            !isIrkSupported(context)) {
            throw ApiException(
                20010,
                "oaf not support Irk scan"
            )
        }
        val minVersionCode: Int = RusManager.getInstance(AppUtil.getAppContext()).handler.
        getVersionCodeByPackage(callInfo.packageName)
        // E.g. with a current version code of 100 and a package minimum of 120, the task fails
        // with 20011.
        if (AppUtil.getAppVersionCode(context) < minVersionCode) {
            Logger2.error(
                "GetServiceStatusTask",
                "currentVersionCode:" + AppUtil.getAppVersionCode(context) + ", minVersionCode: " + minVersionCode + " "
            )
            throw ApiException(
                20011,
                ErrorMessages.getErrorMessage(20011)
            )
        }
        // Checked last, so error 20022 only surfaces once the device and version checks have
        // passed.
        if (!StatementHelper.isAgreeUserStatement(context)) {
            throw ApiException(
                20022, "user not agree user statement");
        }
    }

    companion object
}
