/*
 * Backs a read-only Session2 property with the value the session keeps under sessionKey, which the
 * key computes whenever getOrPut needs one.
 */
package com.oplus.cardigitalkey.torderen.core

import app.delegate.PropertyGetter
import kotlin.reflect.KProperty

class SessionReadOnlyProperty<T : Any>(
    internal val sessionKey: DelegatedSessionKey<T>,
) : PropertyGetter<Session2, T> {

    override fun getValue(thisRef: Session2, property: KProperty<*>): T {
        return thisRef.getOrPut(sessionKey) {
            // The key receives the same session and property, so it can derive its value from
            // them.
            sessionKey.getValue(
                thisRef,
                property
            )
        }
    }


}
