package com.oplus.modularkit.request.netrequest.annotation

/**
 * 标记的接口不替换为动态域名
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class NoDynamicHost
