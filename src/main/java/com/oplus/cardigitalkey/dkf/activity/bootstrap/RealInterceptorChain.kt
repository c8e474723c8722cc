/*
 * Runs interceptors in order from a single iterator. Each proceed call consumes entries until one
 * accepts the request, so a chain instance can be walked only once.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

import com.oplus.cardigitalkey.utils.Logger2

/**
 * 真正实现拦截器执行的 Chain 直接实现了迭代
 */
class RealInterceptorChain<REQUEST: Any, RESPONSE: Any>(
    override val forwarder: Forwarder<REQUEST, RESPONSE>,
    private val interceptors: Iterator<BootstrapInterceptor2<REQUEST, RESPONSE>>
): BootstrapChain<REQUEST, RESPONSE> {

    /**
     * 检查是否有拦截器，如果有执行拦截器
     *
     * @see BootstrapInterceptor2.intercept
     */
    override fun proceed(request: REQUEST, callback: BootstrapCallback<REQUEST, RESPONSE>) {
        if (interceptors.hasNext()) {
            val interceptor = interceptors.next()
            // A rejected interceptor is skipped by recursing, so several rejections in a row add
            // stack depth.
            val isFit = interceptor.accepts(request)
            Logger2.i("-BootstrapActivity-", "doRequest interceptor($isFit) ${interceptor.javaClass.simpleName}")
            if (isFit) {
                // The chain passes itself, and the interceptor continues by calling proceed on
                // this same iterator.
                interceptor.intercept(this, request, callback)
            } else {
                proceed(request, callback)
            }
        } else {
            // The error path is reached whenever the iterator is exhausted. That includes the case
            // where the last accepting interceptor calls proceed on success.
            callback.onError(request, Exceptions.NotFoundException())
        }
    }
}
