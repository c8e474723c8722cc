/*
 * Maps an OperateType to a repository by passing the context to getInstance on
 * TorderenDigitalKeyRepoDbImpl for DB or on TorderenDigitalKeyRepoSeImpl for APPLET.
 */
package com.oplus.cardigitalkey.dkf.storage2

import android.content.Context

class TorderenDigitalKeyRepoFactory {
    companion object {
        fun createRepo(context: Context, type: OperateType): TorderenDigitalKeyRepo =
            when (type) {
                OperateType.DB -> TorderenDigitalKeyRepoDbImpl.getInstance(context)
                OperateType.APPLET -> TorderenDigitalKeyRepoSeImpl.getInstance(context)
                OperateType.OTHER -> TODO()
            }
    }
}
