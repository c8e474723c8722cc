/*
 * ChainedInterceptor treats NotFoundException as a signal to fall back.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

object Exceptions {
    /**
     * 请求没有找到对应的WrappedInterceptor的错误定义
     */
    class NotFoundException : Exception()
}
