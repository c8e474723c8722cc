/*
 * Read-write delegate contract: adds setValue to the inherited getValue so var properties can
 * delegate.
 */
package app.delegate

import kotlin.reflect.KProperty

/**
 * 属性读写委托（可读可写）
 */
interface PropertyAccessor<T, V> : PropertyGetter<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>): V

    operator fun setValue(thisRef: T, property: KProperty<*>, value: V)
}
