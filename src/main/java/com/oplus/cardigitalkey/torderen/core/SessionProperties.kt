/*
 * Wraps a delegated session key as a read-only property getter on a session.
 */
package com.oplus.cardigitalkey.torderen.core

import app.delegate.PropertyGetter

/**
 * 创建一个在会话层上定义的只读属性
 */
fun <T : Any> sessionProperty(sessionKey: DelegatedSessionKey<T>): PropertyGetter<Session2, T> {
    return SessionReadOnlyProperty<T>(sessionKey)
}
