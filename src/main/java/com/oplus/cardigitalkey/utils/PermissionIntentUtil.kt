/*
 * Builds the system intent that opens a permission-detail screen for this app, carrying the
 * requested permission list, the receiving context's package name and the app's display label.
 */
package com.oplus.cardigitalkey.utils

import android.content.Context
import android.content.Intent
import com.oplus.cardigitalkey.R

/**
 *@Description: 动态权限工具类
 */
fun Context.createPermissionDetailIntent(permissions: ArrayList<String>): Intent {
    return Intent("oplus.intent.action.PERMISSION_APP_DETAIL").apply {
        putExtra(
            "permissionList",
            permissions
        )
        putExtra("packageName", packageName)
        putExtra("packageLabel", getString(R.string.app_name))
    }
}
