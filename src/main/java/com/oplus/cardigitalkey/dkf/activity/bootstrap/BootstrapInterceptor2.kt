/*
 * An interceptor is run by the chain only if accepts returns true.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

/**
 * 由 [BootstrapChain] 依次执行的拦截器
 */
interface BootstrapInterceptor2<REQUEST: Any, RESPONSE: Any> {

    /**
     * 当该方法返回true时执行 [intercept] 方法
     */
    fun accepts(request: REQUEST): Boolean

    /**
     * Receiving the chain lets an implementation continue with proceed, or stop and answer through
     * the callback.
     */
    fun intercept(chain: BootstrapChain<REQUEST, RESPONSE>,
                  request: REQUEST,
                  callback: BootstrapCallback<REQUEST, RESPONSE>)
}
