package com.oplus.cardigitalkey.torderen.core

import kotlin.reflect.KProperty

/**
 * 一个委托的 SessionKey
 */
fun interface DelegatedSessionKey<T> : Session2.SessionKey<T> {

    /***
     * 获取会话层表示的值
     */
    fun getValue(session: Session2, property: KProperty<*>): T
}
