/*
 * Adapts an ActivityResultContract into a chain interceptor that can stop the chain, open another
 * screen, and resume when that screen returns. initialize stores the activity and registers one
 * launcher, whose results go to whatever callback the latest intercept stored. intercept builds
 * the input and checks the conditions with no result. If they pass, it proceeds down the chain.
 * Otherwise it launches, checks again with the returned output, and then proceeds or calls
 * handleException. initialize must run before intercept, because both activity and the launcher
 * are lateinit.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity

/**
 * 基于 `[ActivityResultContract]` 实现，用法类似于拦截器，具体可参看`[ActivityResultContracts]`
 *
 * @param activityResultContract 真正执行逻辑的部分
 */
abstract class ActivityResultInterceptor<I, O>(
    private val activityResultContract: ActivityResultContract<I, O>
) : BootstrapInterceptor {
    /**
     * Assigned only in initialize, so reading it from intercept before initialization throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var activity: AppCompatActivity

    /**
     * 在此函数中:
     *
     * 检查是否符合处理条件的逻辑会被执行，[output] 为 Activity 返回的结果，首次检查时为 null
     *
     * 具体见`[intercept]`中介绍
     */
    protected abstract fun checkConditions(appCompatActivity: AppCompatActivity,
                                           request: BootstrapRequest,
                                           input: I, result: O? = null): Boolean
    /**
     * 从[AppCompatActivity]与[BootstrapRequest]中提取参数
     */
    protected abstract fun buildInput(appCompatActivity: AppCompatActivity, request: BootstrapRequest): I?

    /**
     * 使用 [activityResultLauncher] 启动 Activity
     *
     * 结果返回后会再次执行 [checkConditions]
     */
    protected abstract fun launch(input: I, activityResultLauncher: ActivityResultLauncher<I>)

    override fun initialize(appCompatActivity: AppCompatActivity) {
        this.activity = appCompatActivity
        // AndroidX only allows registerForActivityResult before the activity reaches STARTED, so
        // initialize has to be called early in the activity's lifecycle.
        activityResultLauncher = appCompatActivity.registerForActivityResult(activityResultContract) {
            // While no intercept has taken the launch path, callback is null and the result is
            // dropped.
            callback?.onActivityResult(it)
        }
    }

    private lateinit var activityResultLauncher: ActivityResultLauncher<I>

    /**
     * 最近一次 [intercept] 设置的结果回调
     */
    private var callback: ActivityResultCallback<O>? = null

    /**
     * 检查当前上下文是否满足执行该项拦截的条件
     *
     * 若不满足条件则执行 [launch]
     */
    override fun intercept(
        chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
        request: BootstrapRequest,
        callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>) {
        // A null input ends this request at once through handleException with a null output, and
        // nothing is launched.
        val input = buildInput(activity, request)

        if (input == null) {
            handleException(chain, request, null, callback)
            return
        }

        // The first check uses the default result of null, which implementations can read as "no
        // screen has returned yet".
        val result = checkConditions(activity, request, input)

        if (result) {
            // 如果满足执行条件则直接执行后续拦截器
            handleSuccess(chain, request, input, callback)
        } else {
            // 否则启动 Activity，并在返回结果后再次检查条件
            this.callback = ActivityResultCallback {
                // The closure reuses the same request, input, chain and callback captured at
                // launch time, now paired with the returned output.
                val result1 = checkConditions(activity, request, input, it)
                if (result1) {
                    this.handleSuccess(chain, request, input, callback)
                } else {
                    // Unlike the null-input path, the failure handler here gets the actual
                    // activity output, which may still be null if the contract yields null.
                    this.handleException(chain, request, it, callback)
                }
            }
            // Whether the launcher is actually used is up to the subclass, and any result arrives
            // later through the launcher registered in initialize.
            launch(input, activityResultLauncher)
        }
    }

    /**
     * 无法准备输入或条件不满足时调用，由实现者处理该请求
     */
    protected abstract fun handleException(chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
                                         request: BootstrapRequest, output: O?,
                                         callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>)

    /**
     * 与 [BootstrapInterceptor.intercept] 不同，这里不会直接对 [callback] 做出回应而是会执行下一个拦截器的`[intercept]`
     *
     * 对开发者来说直接使用这个接口进行递归调用
     */
    protected open fun handleSuccess(chain: BootstrapChain<BootstrapRequest, BootstrapResponse>,
                                      request: BootstrapRequest, input: I,
                                      callback: BootstrapCallback<BootstrapRequest, BootstrapResponse>) {
        // On success, the default passes the same request and callback to the next accepting
        // interceptor in the chain.
        chain.proceed(request, callback)
    }
}
