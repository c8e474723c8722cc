package com.oplus.cardigitalkey.dkf.activity.bootstrap

/**
 * 可按优先级添加拦截器的注册接口
 *
 * @see RegisteredInterceptor
 */
interface BootstrapInterceptorExt<REQUEST: Any, RESPONSE: Any> {

    /**
     * 添加拦截器，默认优先级为 10
     */
    fun addInterceptor(interceptor: BootstrapInterceptor2<REQUEST, RESPONSE>, priority: Int = 10): BootstrapInterceptorExt<REQUEST, RESPONSE>
}
