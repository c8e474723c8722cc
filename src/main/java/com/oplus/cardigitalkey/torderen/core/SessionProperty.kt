/*
 * Sealed base for accessors that read properties of a Session2.
 */
package com.oplus.cardigitalkey.torderen.core

import app.delegate.PropertyAccessor

/**
 * 会话层和属性读取相关的拓展
 */
sealed class SessionProperty<T> : PropertyAccessor<Session2, T> {
    companion object {
        /***
         * 获取对应的 key
         */
        internal inline val SessionProperty<*>.key: DelegatedSessionKey<*> get() =
            (this as? SessionReadOnlyProperty<*>?)?.sessionKey ?: throw NullPointerException()
    }

}
