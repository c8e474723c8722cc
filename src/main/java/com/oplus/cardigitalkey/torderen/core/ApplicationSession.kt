/*
 * Keeps one package's session values per typed key behind a read-write lock; iteration walks a
 * copy taken under the read lock.
 */
package com.oplus.cardigitalkey.torderen.core

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

internal class ApplicationSession(
    override val packageName: String,
) : Session2 {

    private val values: HashMap<Session2.SessionKey<*>, Any> = hashMapOf()

    private val lock: ReentrantReadWriteLock = ReentrantReadWriteLock()

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> getOrPut(key: Session2.SessionKey<T>, block: () -> T): T = lock.write {
        values.getOrPut(key, block) as T
    }

    override fun iterator(): Iterator<Map.Entry<Session2.SessionKey<*>, Any>> = lock.read { HashMap(values) }.iterator()
}
