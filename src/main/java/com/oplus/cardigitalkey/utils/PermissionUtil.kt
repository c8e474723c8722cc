/*
 * Gates Bluetooth permissions and the user statement behind a screen launched in the app's own
 * package, then blocks the caller until pending work clears. Two shared atomics coordinate this.
 * requesting lets only one concurrent caller launch the screen; pendingCount is raised by that
 * caller and polled by every waiting caller. Both are exposed through getters, so code outside
 * this object can change them. Both request methods reset the two atomics in finally, whether they
 * return or throw.
 */
package com.oplus.cardigitalkey.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.oplus.cardigitalkey.dkf.activity.StatementActivity
import com.oplus.cardigitalkey.dkf.activity.StatementActivityLifecycleCallbacks
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object PermissionUtil {

    /**
     * True while one request owns the launch; it is set by compareAndSet and cleared in finally.
     */
    private val requesting = AtomicBoolean(false)
    /**
     * waitForPendingRequests loops while this is above zero, so something must decrement or reset
     * it, or the waiting caller never returns.
     */
    private val pendingCount = AtomicInteger(0)

    /**
     * Returns the field itself, so changes made through it are seen by threads polling in
     * waitForPendingRequests.
     */
    fun getPendingCount(): AtomicInteger {
        return pendingCount
    }

    fun getRequesting(): AtomicBoolean {
        return requesting
    }

    /**
     * 是否有蓝牙权限
     */
    fun hasBluetoothPermissions(ctx: Context): Boolean {
        // All three permissions must be granted, the same set that requestBluetoothPermissions
        // asks for.
        return (ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            && ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            && ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_PRIVILEGED) == PackageManager.PERMISSION_GRANTED)
    }


    fun hasBackgroundLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 只弹窗申请蓝牙权限
     */
    fun requestBluetoothConnectPermission(context: Context, appName: String): Boolean {
        val isOSBrand =
            CarKeyConfigureManager.checkThirdPartyApps(
                context, appName
            )
        Logger.debug("PermissionUtil", "checkThirdPartyApps: $isOSBrand")
        // When checkThirdPartyApps is true and the statement is not yet agreed, this returns false
        // without launching any screen.
        if (isOSBrand && !StatementHelper.isAgreeUserStatement(context)) {
            //OS系品牌的厂商需要先同意用户协议
            return false
        }

        Logger.info("PermissionUtil", "requestBluetoothConnectPermission")

        when {
            // Both the permissions and statement agreement are needed to skip the screen; missing
            // either one falls through to the launch.
            hasBluetoothPermissions(context) && StatementHelper.isAgreeUserStatement(context) -> {
                Logger.info("PermissionUtil", "requestBluetoothConnectPermission true")
                return true // 已有权限，直接返回 true
            }

            else -> {
                try {
                    // Only the caller that flips requesting from false to true launches the
                    // screen. Any other caller goes straight to waiting on the same pendingCount.
                    if (requesting.compareAndSet(false, true)) {
                        pendingCount.incrementAndGet().let {
                            Logger.error("PermissionUtil", "requestAgreeUserStatement: $it")
                        }
                        // Existing statement activities are finished before the new screen starts.
                        StatementActivityLifecycleCallbacks.getInstance()
                            .finishActivities(200)
                        val statementIntent = Intent("oplus.intent.action.CarDigitalKey.BLUETOOTH_CONNECT")
                        // NEW_TASK allows starting from a non-Activity context. setPackage keeps
                        // the custom action resolving only inside this app.
                        statementIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        statementIntent.setPackage(context.packageName)
                        DisplayUtil.startActivity(context, statementIntent)
                        Logger.info("PermissionUtil", "requestBluetoothConnectPermission start StatementActivity")
                    }

                    // Blocks the calling thread until pendingCount clears, then reports the
                    // permissions as they stand, so a denial returns false.
                    return waitAndCheckBluetooth(context)
                } finally {
                    // Runs for every caller, including one whose compareAndSet failed and who only
                    // waited.
                    requesting.set(false)
                    pendingCount.set(0)
                }
            }
        }
    }

    /**
     * 只弹窗申请用户协议
     */
    fun requestUserStatement(context: Context, appName: String): Boolean {
        val isOSBrand = CarKeyConfigureManager.checkThirdPartyApps(context, appName)
        Logger.debug("PermissionUtil", "checkThirdPartyApps: $isOSBrand")

        if (isOSBrand && !StatementHelper.isAgreeUserStatement(context)) {
            //OS系品牌的厂商需要先同意用户协议
            return false
        }

        try {
            if (requesting.compareAndSet(false, true)) {
                pendingCount.incrementAndGet().let {
                    Logger.error("PermissionUtil", "requestAgreeUserStatement: $it")
                }
                StatementActivityLifecycleCallbacks.getInstance()
                    .finishActivities(200)
                // Unlike the Bluetooth path, this targets StatementActivity by class and then sets
                // the USER_STATEMENT action on the same intent.
                val intent = Intent(context, StatementActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setPackage(context.packageName)
                intent.setAction("oplus.intent.action.CarDigitalKey.USER_STATEMENT")
                DisplayUtil.startActivity(context, intent)
                Logger.info("PermissionUtil", "requestAgreeUserStatement start StatementActivity")
            }

            return waitAndCheckUserStatement(context)
        } finally {
            requesting.set(false)
            pendingCount.set(0)
        }
    }

    /**
     * 等待用户协议
     */
    private fun waitAndCheckUserStatement(context: Context): Boolean {
        waitForPendingRequests()
        return StatementHelper.isAgreeUserStatement(context)
    }

    private fun waitAndCheckBluetooth(context: Context): Boolean {
        waitForPendingRequests()
        return hasBluetoothPermissions(context)
    }

    private fun waitForPendingRequests() {
        while (pendingCount.get() > 0) {
            // There is no timeout; the loop polls every 20 ms and ends only when pendingCount
            // drops to zero or below.
            Thread.sleep(20)
        }
    }

    /**
     * Asynchronous: the grant results go to the activity's permission callback for requestCode,
     * not back to this method.
     */
    fun requestBluetoothPermissions(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_PRIVILEGED
            ),
            requestCode
        )
    }
}
