/*
 * Supplies the general permission title and message, with the common button labels, to the shared
 * dialog base class. It claims a request when it carries either a permission extra or a
 * multiple_permissions extra.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap.permission

import com.oplus.cardigitalkey.R
import com.oplus.cardigitalkey.dkf.activity.bootstrap.AbstractDialogBootstrapInterceptor
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequest

class RequestPermissionDialogBootstrapInterceptor :
    AbstractDialogBootstrapInterceptor(
        titleResId = R.string.settings_dialog_title,
        messageResId = R.string.settings_dialog_message,
        positiveResId = R.string.settings_dialog_positive_button,
        negativeResId = R.string.settings_dialog_negative_button,
    ) {

    override fun accepts(request: BootstrapRequest): Boolean =
        request.hasExtra("permission") ||
            request.hasExtra("multiple_permissions")
}
