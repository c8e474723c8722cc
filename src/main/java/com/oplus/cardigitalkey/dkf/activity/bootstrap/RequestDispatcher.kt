/*
 * Keeps a list of interceptors ordered by priority and runs a request through them as a chain.
 * addInterceptor wraps each interceptor with its priority and marks the list dirty. iterator
 * re-sorts the list only when it is dirty and hands out the unwrapped interceptors in ascending
 * priority order. createChain passes that iterator, together with a forwarder, to
 * RealInterceptorChain. bindInterceptor returns a wrapper that runs this dispatcher's chain first
 * and uses its own interceptor only on NotFoundException.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

import java.util.concurrent.atomic.AtomicBoolean

open class RequestDispatcher<REQUEST : Any, RESPONSE : Any> :
    BootstrapInterceptorExt<REQUEST, RESPONSE>,
    Iterable<BootstrapInterceptor2<REQUEST, RESPONSE>> {
    /**
     * next unwraps each element, so users of the iterator never see RequestInterceptorWrapper.
     */
    private class InterceptorIterator<REQUEST : Any, RESPONSE : Any>(
        private val delegate: Iterator<RequestInterceptorWrapper<REQUEST, RESPONSE>>
    ) : Iterator<BootstrapInterceptor2<REQUEST, RESPONSE>> {
        override fun hasNext(): Boolean = delegate.hasNext()
        override fun next(): BootstrapInterceptor2<REQUEST, RESPONSE> =
            delegate.next().getInterceptor()
    }

    /**
     * Equality and hash depend only on the wrapped interceptor, while ordering depends only on
     * priority.
     */
    private class RequestInterceptorWrapper<REQUEST : Any, RESPONSE : Any>(
        private val interceptor: BootstrapInterceptor2<REQUEST, RESPONSE>,
        private val priority: Int
    ) : BootstrapInterceptor2<REQUEST, RESPONSE>,
        Comparable<RequestInterceptorWrapper<REQUEST, RESPONSE>> {

        override fun intercept(
            chain: BootstrapChain<REQUEST, RESPONSE>,
            request: REQUEST,
            callback: BootstrapCallback<REQUEST, RESPONSE>
        ) {
            interceptor.intercept(chain, request, callback)
        }

        override fun accepts(request: REQUEST): Boolean =
            interceptor.accepts(request)

        /**
         * Because priority is ignored here, adding the same interceptor again with another
         * priority is a no-op in addInterceptor, and the first priority stays.
         */
        override fun hashCode(): Int {
            return interceptor.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Requires the exact class, so a subclass instance never compares equal.
            if (other?.javaClass != RequestInterceptorWrapper::class.java) return false

            val that = other as RequestInterceptorWrapper<*, *>
            return interceptor == that.interceptor
        }

        /**
         * Ascending order: priority 1 sorts before priority 5. Equal priorities keep their
         * insertion order because the list sort is stable.
         */
        override fun compareTo(other: RequestInterceptorWrapper<REQUEST, RESPONSE>): Int {
            return priority.compareTo(other.priority)
        }

        fun getInterceptor(): BootstrapInterceptor2<REQUEST, RESPONSE> = interceptor
    }

    private val interceptors = ArrayList<RequestInterceptorWrapper<REQUEST, RESPONSE>>()
    /**
     * Built on first dispatch. ChainedInterceptor passes the current chain's forwarder instead of
     * this one.
     */
    private val forwarder by lazy {
        DispatcherForwarder(this)
    }
    /**
     * Set by each new addition and cleared by iterator after sorting, so a batch of additions
     * causes only one sort.
     */
    private val dirty = AtomicBoolean()

    open fun dispatch(request: REQUEST, callback: BootstrapCallback<REQUEST, RESPONSE>) {
        createChain(forwarder).proceed(request, callback)
    }

    /**
     * 为所有注册了的请求添加拦截器
     * @param interceptor 请求拦截器
     * @param priority 拦截器的执行优先级
     * @return 继续返回[BootstrapInterceptorExt]对原始接口进行增强
     */
    override fun addInterceptor(
        interceptor: BootstrapInterceptor2<REQUEST, RESPONSE>,
        priority: Int
    ): BootstrapInterceptorExt<REQUEST, RESPONSE> {
        val wrapper = RequestInterceptorWrapper(interceptor, priority)
        // contains uses the wrapper's equals, so a repeated interceptor changes nothing, not even
        // the dirty flag, and this dispatcher is still returned.
        if (!interceptors.contains(wrapper)) {
            interceptors.add(wrapper)
            dirty.set(true)
        }
        return this
    }

    /**
     * The bound interceptor is not added to the list; it runs only as the fallback in
     * ChainedInterceptor.
     */
    open fun bindInterceptor(interceptor: BootstrapInterceptor2<REQUEST, RESPONSE>): RegisteredInterceptor<REQUEST, RESPONSE> =
        ChainedInterceptor(this, interceptor)

    override fun iterator(): Iterator<BootstrapInterceptor2<REQUEST, RESPONSE>> {
        // compareAndSet lets only one caller sort for each time the flag is set.
        if (dirty.compareAndSet(true, false)) {
            interceptors.sort()
        }

        // Iterates the live list, so calling addInterceptor while a chain is still stepping makes
        // the ArrayList iterator throw ConcurrentModificationException.
        return InterceptorIterator(interceptors.iterator())
    }

    /**
     * Each call takes a new iterator, so chains started one after another do not share their
     * position.
     */
    fun createChain(forwarder: Forwarder<REQUEST, RESPONSE>): BootstrapChain<REQUEST, RESPONSE> {
        return RealInterceptorChain(forwarder, iterator())
    }

    private class ChainedInterceptor<REQUEST : Any, RESPONSE : Any>(
        override val registry: RequestDispatcher<REQUEST, RESPONSE>,
        private val interceptor: BootstrapInterceptor2<REQUEST, RESPONSE>
    ) : RegisteredInterceptor<REQUEST, RESPONSE> {
        override fun accepts(request: REQUEST): Boolean {
            return interceptor.accepts(request)
        }

        override fun intercept(
            chain: BootstrapChain<REQUEST, RESPONSE>,
            request: REQUEST,
            callback: BootstrapCallback<REQUEST, RESPONSE>
        ) {
            // 分发器中没有拦截器处理该请求时，交给绑定的拦截器处理
            registry.createChain(chain.forwarder)
                .proceed(request, object : BootstrapCallback<REQUEST, RESPONSE> {
                    override fun onError(request: REQUEST, error: Throwable) {
                        // Only NotFoundException triggers the fallback. The bound interceptor then
                        // gets the outer chain and the original callback, so its own result
                        // reaches the caller directly.
                        if (error is Exceptions.NotFoundException) {
                            interceptor.intercept(chain, request, callback)
                        } else {
                            callback.onError(request, error)
                        }
                    }

                    override fun onSuccess(
                        interceptor: BootstrapInterceptor2<REQUEST, RESPONSE>,
                        request: REQUEST,
                        response: RESPONSE
                    ) {
                        // A success from the dispatcher's chain is reported as coming from this
                        // ChainedInterceptor, not from the interceptor that produced it.
                        callback.onSuccess(this@ChainedInterceptor, request, response)
                    }
                })
        }
    }
}
