/*
 * Builds a nested BootstrapRequestDispatcher and records in log the order in which interceptors
 * run and how the dispatch ends. Step accepts a request only when its intent carries the step's
 * flag extra. It logs its name, then either passes the request on through chain.proceed or fails
 * it with an IllegalStateException carrying that name. run fills an inner dispatcher with three
 * steps, binds a fourth to it, wraps the inner dispatcher in an outer one and dispatches a request
 * with the given flags.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestDispatcherTest {
    private val log = mutableListOf<String>()

    private inner class Step(val name: String, val flag: String, val fail: Boolean = false) : BootstrapInterceptor2<BootstrapRequest, BootstrapResponse> {
        // With run("ua") the "deny" step is skipped because its flag is absent; run("ua", "deny")
        // lets it take part.
        override fun accepts(request: BootstrapRequest) = request.hasExtra(flag)
        override fun intercept(chain: BootstrapChain<BootstrapRequest, BootstrapResponse>, request: BootstrapRequest, callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>) {
            log += name
            if (fail) callback.onError(request, IllegalStateException(name)) else chain.proceed(request, callback)
        }
    }

    private val callback = object : BootstrapCallback<BootstrapRequest, BootstrapResponse> {
        override fun onSuccess(interceptor: BootstrapInterceptor2<BootstrapRequest, BootstrapResponse>, request: BootstrapRequest, response: BootstrapResponse) { log += "success" }
        override fun onError(request: BootstrapRequest, t: Throwable) { log += "error:" + t.javaClass.simpleName }
    }

    private fun run(vararg flags: String): List<String> {
        val inner = BootstrapRequestDispatcher().apply {
            addInterceptor(Step("dialog", "ua"))
            // Index 0 puts "first" ahead of "dialog" even though it is added later, as both
            // expected orders show.
            addInterceptor(Step("first", "ua"), 0)
            addInterceptor(Step("deny", "deny", fail = true))
        }.bindInterceptor(Step("bound", "ua"))
        // The inner dispatcher is the outer one's only interceptor. When the bound step proceeds,
        // the outer chain has nothing left, which ends the dispatch with NotFoundException.
        val outer = BootstrapRequestDispatcher().apply { addInterceptor(inner) }
        outer.dispatch(BootstrapRequest(Intent().apply { flags.forEach { putExtra(it, true) } }), callback)
        return log
    }

    @Test
    fun boundInterceptorRunsOnlyWhenTheChainRunsOut() {
        // lower priority first; after the inner chain runs out the bound one runs, then the outer chain ends
        assertEquals(listOf("first", "dialog", "bound", "error:NotFoundException"), run("ua"))
    }

    @Test
    fun anyOtherErrorSkipsTheBoundInterceptor() {
        // Here "deny" fails before the inner chain runs out, so "bound" never runs and the error
        // reaches the callback unchanged.
        assertEquals(listOf("first", "dialog", "deny", "error:IllegalStateException"), run("ua", "deny"))
    }
}
