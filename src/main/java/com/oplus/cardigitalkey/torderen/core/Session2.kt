package com.oplus.cardigitalkey.torderen.core

/**
 * 会话对应一个应用程序（按包名区分），Session 中存放这个应用程序自己的一些存储
 */
interface Session2 : Sequence<Map.Entry<Session2.SessionKey<*>, Any>> {

    /**
     * 会话所属的包名
     */
    val packageName: String

    /**
     * 一个键，用于获取或创建这个会话对应的值，该值的生命周期和会话一样
     */
    interface SessionKey<T>

    /**
     * 获取或创建会话对应的值
     */
    fun <T: Any> getOrPut(key: SessionKey<T>, block: () -> T): T
}
