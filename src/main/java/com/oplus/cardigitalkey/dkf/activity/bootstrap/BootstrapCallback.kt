/*
 * A completion contract for interceptors: onSuccess names the interceptor, its request and its
 * response.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

interface BootstrapCallback<REQUEST: Any, RESPONSE: Any> {

    /**
     * 表示当前拦截器成功
     *
     * 事件并不意味着后续的逻辑会被终止
     *
     * @see BootstrapChain
     */
    fun onSuccess(interceptor: BootstrapInterceptor2<REQUEST, RESPONSE>, request: REQUEST, response: RESPONSE)
    /**
     * RealInterceptorChain calls this with NotFoundException when no interceptor is left.
     */
    fun onError(request: REQUEST, t: Throwable)
}
