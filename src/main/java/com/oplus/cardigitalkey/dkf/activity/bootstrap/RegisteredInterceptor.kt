package com.oplus.cardigitalkey.dkf.activity.bootstrap

/**
 * [RegisteredInterceptor] 是 [BootstrapInterceptor2] 的封装
 *
 * 提供其所属的 [BootstrapInterceptorExt]
 */
interface RegisteredInterceptor<REQUEST: Any, RESPONSE: Any>: BootstrapInterceptor2<REQUEST, RESPONSE> {
    /**
     * The dispatcher the interceptor was bound through; its interceptors are initialized through
     * this.
     */
    val registry: BootstrapInterceptorExt<REQUEST, RESPONSE>
}
