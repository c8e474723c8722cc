/*
 * Pairs a trace id with the untyped callback it belongs to.
 */
package com.calnotec

import com.platform.usercenter.account.ams.apis.AcCallback

data class AcInnerCallbackWrapper(val traceId: String, val callback: AcCallback<Any?>)
