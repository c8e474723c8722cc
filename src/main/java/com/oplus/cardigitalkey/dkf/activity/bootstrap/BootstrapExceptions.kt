/*
 * Error types passed to BootstrapCallback.onError. Each one keeps the failed request in a private
 * field with no getter and carries no message or cause.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

object BootstrapExceptions {
    /**
     * 业务请求错误抽象定义
     */
    open class BootstrapException(private val request: BootstrapRequest) : Exception()

    /**
     * Adds nothing to its base; callers can tell these errors apart only by type.
     */
    class BootstrapUaException(request: BootstrapRequest) : BootstrapException(request)

    /**
     * 请求缺少权限的错误定义
     */
    class BootstrapPermissionException(request: BootstrapRequest) : BootstrapException(request)

    /**
     * 请求缺少输入的参数的错误定义
     */
    class BootstrapInputException(request: BootstrapRequest) : BootstrapException(request)


    /**
     * 隐式Activity不存在的异常定义
     */
    class BootstrapStartActivityForResultActivityException(request: BootstrapRequest) :
        BootstrapException(request)


    /**
     * 用户还未勾选协议声明的异常
     */
    class BootstrapStatementException(request: BootstrapRequest) : BootstrapException(request)
}
