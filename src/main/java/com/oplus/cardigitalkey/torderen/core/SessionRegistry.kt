/*
 * Holds one lazily created session per package name, guarding the map with its own monitor.
 */
package com.oplus.cardigitalkey.torderen.core

object SessionRegistry : Sequence<Session2> {
    private val sessions: HashMap<String, Session2> = hashMapOf()

    /**
     * Iterates a snapshot copy, so sessions added later are not seen.
     */
    override fun iterator(): Iterator<Session2> = synchronized(sessions) { sessions.values.toList() }.iterator()

    /**
     * 按包名获取会话，不存在时创建一个新的会话
     */
    fun getSession(packageName: String): Session2 = synchronized(sessions) {
        sessions.getOrPut(packageName) { ApplicationSession(packageName) }
    }
}
