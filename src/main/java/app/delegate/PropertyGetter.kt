/*
 * Read-only delegate contract; in T and out V let implementations widen.
 */
package app.delegate

import kotlin.reflect.KProperty

/**
 * 属性读取委托（只读）
 */
interface PropertyGetter<in T, out V> {
    operator fun getValue(thisRef: T, property: KProperty<*>): V
}
