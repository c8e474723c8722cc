package com.oplus.modularkit.request.netrequest.annotation

import kotlin.reflect.KClass

/**
 * 标记的接口跳过 value 中列出的拦截器
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class NoIntercept(vararg val value: KClass<*>)
