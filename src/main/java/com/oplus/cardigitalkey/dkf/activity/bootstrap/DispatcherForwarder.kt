package com.oplus.cardigitalkey.dkf.activity.bootstrap

/**
 * 持有请求分派器的 [Forwarder] 实现
 */
class DispatcherForwarder<REQUEST : Any, RESPONSE : Any>(
    private val requestDispatcher: BootstrapInterceptorExt<REQUEST, RESPONSE>
): Forwarder<REQUEST, RESPONSE>
