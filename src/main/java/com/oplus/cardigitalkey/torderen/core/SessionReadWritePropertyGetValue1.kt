/*
 * Holds a session and property so that a later no-argument call can compute the value for the
 * outer delegate.
 */
package com.oplus.cardigitalkey.torderen.core

import kotlin.reflect.KProperty

internal class SessionReadWritePropertyGetValue1(
    private val outer: SessionReadWriteProperty<Any>,
    private val thisRef: Session2,
    private val property: KProperty<*>
) : () -> Any? {

    // 调用外部属性的 key.getValue 计算值
    override fun invoke(): Any? = outer.key.getValue(thisRef, property)
}
