/*
 * Extends RequestDispatcher so that each bound interceptor comes back wrapped in
 * InitializingInterceptor. The wrapper delegates accepts, intercept and registry to whatever
 * super.bindInterceptor returned. It adds one thing, initialize, which sets up both the bound
 * interceptor and every interceptor held by the registry. initializeInterceptors iterates the
 * dispatcher itself and initializes only the entries that implement BootstrapInterceptor. The
 * others are logged and skipped.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

import androidx.appcompat.app.AppCompatActivity
import com.oplus.cardigitalkey.utils.Logger2

/**
 * 请求分派器
 *
 *  在此处决定启动页的拦截器实现
 * @see RequestDispatcher
 * @see InitializingInterceptor
 */
class BootstrapRequestDispatcher
    : RequestDispatcher<BootstrapRequest, BootstrapResponse>() {

    private inner class InitializingInterceptor(
        private val requestDispatcherInterceptor: RegisteredInterceptor<BootstrapRequest, BootstrapResponse>,
        private val interceptor: BootstrapInterceptor2<BootstrapRequest, BootstrapResponse>
    ): RegisteredInterceptor<BootstrapRequest, BootstrapResponse>, BootstrapInterceptor {
        /**
         * The registry comes from the wrapper made by super. Only when that registry is a
         * BootstrapRequestDispatcher does initialize reach its held interceptors.
         */
        override val registry: BootstrapInterceptorExt<BootstrapRequest, BootstrapResponse>
            get() = requestDispatcherInterceptor.registry

        override fun intercept(
            chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
            request: BootstrapRequest,
            callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>) {
            requestDispatcherInterceptor.intercept(chain, request, callback)
        }

        override fun accepts(request: BootstrapRequest): Boolean {
            return requestDispatcherInterceptor.accepts(request)
        }

        /**
         * The bound interceptor is initialized first, then every interceptor in the registry.
         * Either step is silently skipped if its cast fails.
         */
        override fun initialize(appCompatActivity: AppCompatActivity) {
            (interceptor as? BootstrapInterceptor)?.initialize(appCompatActivity)
            (registry as? BootstrapRequestDispatcher)?.initializeInterceptors(appCompatActivity)
        }
    }

    /**
     * @see RequestDispatcher.bindInterceptor
     */
    override fun bindInterceptor(interceptor: BootstrapInterceptor2<BootstrapRequest, BootstrapResponse>): RegisteredInterceptor<BootstrapRequest, BootstrapResponse> {
        // The original interceptor is kept next to super's wrapper so that initialize can reach it
        // directly.
        return InitializingInterceptor(super.bindInterceptor(interceptor), interceptor)
    }

    /**
     * [BootstrapRequestDispatcher] 的初始化函数会初始化持有的 Interceptor，Interceptor 如果实现 [BootstrapInterceptor]，
     *
     * 则会获得其 [AppCompatActivity] 引用,可以进行相关操作
     */
    fun initializeInterceptors(appCompatActivity: AppCompatActivity) {
        // forEach relies on RequestDispatcher being iterable, so this visits every interceptor
        // that was added.
        this.forEach {
            Logger2.i("-BootstrapActivity-", "initialize ${it.javaClass.simpleName}")
            if (it is BootstrapInterceptor) {
                it.initialize(appCompatActivity)
            } else {
                // Interceptors that do not implement BootstrapInterceptor never get an activity
                // and are only logged.
                Logger2.i("-BootstrapActivity-", "uninitialized ${it.javaClass.simpleName}")
            }
        }
    }
}
