/*
 * Selects the location-permission variant of the shared settings dialog. The base class receives
 * the location title and message plus the common positive and negative labels, and this
 * interceptor takes only requests carrying a locationPermission extra.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap.permission

import com.oplus.cardigitalkey.R
import com.oplus.cardigitalkey.dkf.activity.bootstrap.AbstractDialogBootstrapInterceptor
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequest

class RequestLocationPermissionDialogBootstrapInterceptor :
    AbstractDialogBootstrapInterceptor(
        titleResId = R.string.settings_dialog_location_title,
        messageResId = R.string.settings_dialog_location_message,
        positiveResId = R.string.settings_dialog_positive_button,
        negativeResId = R.string.settings_dialog_negative_button,
    ) {

    override fun accepts(request: BootstrapRequest): Boolean =
        request.hasExtra("locationPermission")
}
