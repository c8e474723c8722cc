package com.oplus.cardigitalkey.dkf.activity.bootstrap

import androidx.appcompat.app.AppCompatActivity

/**
 *
 * 用来处理[BootstrapActivity]的拦截器
 *
 * 派生类如果实现 [ActivityResultContract]，则需要按照`[ActivityResultInterceptor]`的规范实现
 *
 * 需要注意的是初始化部分由 [BootstrapRequestDispatcher]，[ActivityResultInterceptor] 中完成
 *
 * @see BootstrapRequestDispatcher
 * @see ActivityResultInterceptor
 */
interface BootstrapInterceptor : BootstrapInterceptor2<BootstrapRequest, BootstrapResponse> {

    /**
     * Receives the host activity before any intercept; ActivityResultInterceptor registers its
     * result launcher here.
     */
    fun initialize(appCompatActivity: AppCompatActivity)
}
