/*
 * Interceptors use this handle to pass a request and its callback on to the next accepting
 * interceptor.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

/**
 * 拦截器链，[proceed] 会执行下一个拦截器
 */
interface BootstrapChain<REQUEST: Any, RESPONSE: Any> {
    fun proceed(request: REQUEST, callback: BootstrapCallback<REQUEST, RESPONSE>)

    val forwarder: Forwarder<REQUEST, RESPONSE>
}
