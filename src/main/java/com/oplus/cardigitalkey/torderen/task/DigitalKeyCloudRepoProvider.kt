package com.oplus.cardigitalkey.torderen.task

import com.oplus.cardigitalkey.dkf.task.net.torderen.TorderenCloudRepositroyImpl

/**
 * Supplier that always returns the same TorderenCloudRepositroyImpl object.
 */
object DigitalKeyCloudRepoProvider: () -> TorderenCloudRepositroyImpl{
    override fun invoke(): TorderenCloudRepositroyImpl {
        return TorderenCloudRepositroyImpl
    }
}
