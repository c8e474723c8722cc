/*
 * Routes activity launches between displays. Both continueIntent and startActivity treat the
 * device as one screen when the folding setting reads 1 or when no other display shares the
 * default display's name. Otherwise continueIntent adds an extra and flags to the intent, and
 * startActivity targets display id 1.
 */
package com.oplus.cardigitalkey.utils

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.provider.Settings
import android.view.Display
import compat.IntentNativeCompat

/**
 *@Description: 异屏协同
 */
object DisplayUtil {
    /**
     * Gives Java callers a singleton accessor that returns the object itself.
     */
    val instance: DisplayUtil get() = this

    /**
     * 修改当前页面启动异屏的Intent，已经在副屏的无需处理
     */
    fun continueIntent(context: Context, intent: Intent): Intent {
        if (!isFolded(context) && !isSingleScreen(context)) {
            Logger2.debug("DisplayUtil", "continueIntent -> IntentNative")
            // Applied through IntentNativeCompat as given, together with an empty description
            // extra.
            val flags = 805306368
            intent.putExtra("oplus.intent.extra.DESCRIPTION", "")
            IntentNativeCompat.applyFlags(intent, flags)
        }
        return intent
    }

    // 存在与主屏同名的其他屏幕时返回 false
    fun isSingleScreen(context: Context): Boolean {
        // A null DisplayManager skips the loop, and the method returns true.
        val manager: DisplayManager? =
            context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager?
        val main: Display? = manager?.getDisplay(Display.DEFAULT_DISPLAY)
        manager?.displays?.forEach {
            // The default display is skipped by id. Example: display 0 and display 1 carrying the
            // same name make this return false.
            if (main == null || it.displayId != main.displayId) {
                if (it.name == main?.name) {
                    return false
                }
            }
        }
        return true
    }

    fun isFolded(context: Context): Boolean {
        val folderState = Settings.Global.getInt(
            context.contentResolver,
            "oplus_system_folding_mode",
            0
        )
        Logger2.debug("-BootstrapActivity-", "folderState = $folderState")
        // A missing setting defaults to 0, which counts as unfolded.
        return folderState == 1
    }

    /**
     * 使用启动异屏，已经处理异屏逻辑
     */
    fun startActivity(context: Context, intent: Intent) {
        Logger2.debug("DisplayUtil", "startActivity -> IntentNative")
        if (isFolded(context) || isSingleScreen(context)) {
            context.startActivity(intent)
        } else {
            val options = ActivityOptions.makeBasic()
            // Reached only when the device is unfolded and a second display shares the default
            // display's name.
            options.setLaunchDisplayId(1)
            context.startActivity(intent, options.toBundle())
        }
    }
}
