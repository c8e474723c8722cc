/*
 * Keeps one CarKeySession per digital key id and routes connection events, subscription changes
 * and observer registration to it. Every entry point goes through
 * findAndCreateSessionByDigitalKeyId, which creates the session on first use. So even a disconnect
 * or unregister for an unknown key leaves a new empty session behind. init must run first, since
 * it stores the context and starts the thread whose looper the sessions use.
 */
package com.oplus.cardigitalkey.dkf.rke

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnection
import com.oplus.cardigitalkey.dkf.ble.ccc.PluginRegistrar
import com.oplus.cardigitalkey.utils.Logger
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicBoolean

class CarKeySessionManager private constructor() {

    companion object {
        val instance by lazy { CarKeySessionManager() }
    }

    private val initialized = AtomicBoolean(false)
    private lateinit var application: Context
    private val sessions = hashMapOf<String, CarKeySession>()
    private val sessionThread = HandlerThread("session")

    /**
     * Built on first use from the session thread's looper, which needs init to have started the
     * thread.
     */
    private val dispatcher by lazy {
        Handler(sessionThread.looper).asCoroutineDispatcher()
    }

    fun init(application: Context) {
        // Only the first call stores the context and starts the thread; later calls return at
        // once.
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        this.application = application
        sessionThread.start()
    }

    fun addConnection(carKeyBleConnection: CarKeyBleConnection) {
        findAndCreateSessionByDigitalKeyId(carKeyBleConnection.getConfigKey()).onSessionConnected(carKeyBleConnection)
    }

    fun removeConnection(carKeyBleConnection: CarKeyBleConnection) {
        findAndCreateSessionByDigitalKeyId(carKeyBleConnection.getConfigKey()).onSessionDisconnected(
            carKeyBleConnection
        )
    }

    fun executeFunction(appName: String,
            digitalKeyId: String,
            excludeIds: IntArray,
            includeIds: IntArray,
            subscribe: Boolean
    ): Int {
        return findAndCreateSessionByDigitalKeyId(digitalKeyId).changeSubscription(appName,excludeIds, includeIds, subscribe)
    }

    fun findAndCreateSessionByDigitalKeyId(digitalKeyId: String): CarKeySession {
        Logger.debug("CarKeySessionManager", "findAndCreateSessionByDigitalKeyId: $digitalKeyId")
        // Sessions are created and looked up on the session thread only
        return runBlocking(dispatcher) {
            // runBlocking holds the caller until the map update has run on the session thread,
            // because the HashMap has no locking of its own. Each new session gets its own Handler
            // on that same looper.
            sessions.computeIfAbsent(digitalKeyId) { CarKeySession(it, Handler(sessionThread.looper)) }
        }
    }

    fun registerObserver(digitalKeyId: String, sessionObserver: CarKeySessionObserver) {
        findAndCreateSessionByDigitalKeyId(digitalKeyId).addObserver(sessionObserver)
    }

    fun unregisterObserver(digitalKeyId: String,appName: String) {
        val session = findAndCreateSessionByDigitalKeyId(digitalKeyId)
        // Does nothing when no observer with that appName is registered.
        session.findObserver(appName)?.let(session::removeObserver)
    }

    /**
     * Reads the lateinit context, so the first access must come after init.
     */
    val sessionPlugin: PluginRegistrar by lazy { CarKeySessionPlugin(application, this) }
}
