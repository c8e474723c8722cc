/*
 * Manages discovery requests to the accessory discovery service through DiscoveryClient, in two
 * independent ways. The blocking methods use one long-lived client held in requestClient. When
 * connectionState is not connected, they queue a PendingEvent and call connectOaf, and the
 * listener's onConnected replays the queue in order through the same public methods. The suspend
 * overloads instead go through safeCall and getRequestClient. These bind a separate client and
 * share it with every caller through resultFlow, binding again only when no successful result is
 * cached. The manager is a process-wide singleton reached through getInstance.
 */
package com.oplus.cardigitalkey.dkf.oaf

import android.annotation.SuppressLint
import android.bluetooth.le.ScanFilter
import android.content.Context
import com.heytap.accessory.plugin.discovery.ConnectionListener
import com.heytap.accessory.plugin.discovery.DiscoveryClient
import com.heytap.accessory.plugin.discovery.RequestInfo
import com.oplus.cardigitalkey.dkf.ble.ccc.scan.OAFCCCBleScanManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.utils.BleUtil
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.LinkedList
import java.util.Queue
import kotlin.coroutines.resumeWithException

/**
 * Private constructor: instances come from getInstance, which passes the application context, and
 * construction starts the first connection at once.
 */
class OplusDiscoverManager private constructor(private val context: Context) {

    /**
     * A deferred call. code picks which public method processOafMessages replays, key is its key
     * id or discovery type, and address or requests carry the extra arguments of the two register
     * paths.
     */
    class PendingEvent {
        val code: Int
        val key: String
        /**
         * Set only by the three-argument constructor. Reading it on an event built otherwise
         * throws, so processOafMessages reads it only for register events with no requests.
         */
        lateinit var address: String

        /**
         * Holds RequestInfo objects typed as Any; processOafMessages filters them back with
         * filterIsInstance.
         */
        val requests = mutableListOf<Any>()

        constructor(type: Int, keyId: String) {
            this.code = type
            this.key = keyId
        }

        /**
         * Used by registerDiscoveryRequests. The elements are copied into requests, so later
         * changes to the caller's list do not reach the queued event.
         */
        constructor(
            code: Int,
            type: String,
            list: List<Any>
        ) {
            this.code = code
            this.key = type
            this.requests.addAll(list)
        }

        constructor(type: Int, keyId: String, mac: String) {
            this.code = type
            this.key = keyId
            this.address = mac
        }
    }

    /**
     * Long-lived client for the blocking methods; the suspend overloads never use it.
     */
    private var requestClient: DiscoveryClient? = null
    private var applicationContext: Context
    /**
     * Monitor for waitForOafConnect's timed wait and for notifyWaiters, also held around some
     * client calls.
     */
    private val lock = Object()

    /**
     * One of the CONNECTION_STATE_ constants; only connectOaf and its listener change it.
     */
    private var connectionState = CONNECTION_STATE_IDLE
    /**
     * FIFO queue of calls made while not connected; every access synchronizes on the queue object
     * itself.
     */
    private val pendingEvents: Queue<PendingEvent> = LinkedList()

    /**
     * Replays the last bind result (capacity 1), so a successful client is reused by later
     * getRequestClient calls without binding again.
     */
    internal val resultFlow = MutableSharedFlow<Result<DiscoveryClient>>(1)
    /**
     * True while one coroutine is binding; compareAndSet makes it a single-winner flag.
     */
    private val busyState = MutableStateFlow(false)

    init {
        Logger2.debug(TAG, "DiscoverManager construct")
        applicationContext = context.applicationContext
        requestClient = DiscoveryClient(context)
        connectOaf()
    }

    private fun connectOaf() {
        Logger2.debug(TAG, "connectOaf")
        // Only IDLE may start a bind, so repeated queueEvent calls during CONNECTING add events
        // without binding again.
        if (connectionState != CONNECTION_STATE_IDLE) {
            Logger2.debug(TAG, "Don't need to connect again.")
            return
        }
        // Marked before calling connect so any connectOaf call made meanwhile returns early.
        connectionState = CONNECTION_STATE_CONNECTING
        val connected = requestClient?.connect(object : ConnectionListener {
            override fun onConnected() {
                Logger2.debug(TAG, "onServiceInitialized")
                connectionState = CONNECTION_STATE_CONNECTED
                notifyWaiters()
                // Replays queued calls now that the blocking methods will pass their connection
                // check.
                processOafMessages()
            }

            override fun onDisconnected() {
                // Goes back to IDLE without draining the queue; the next queued call binds again
                // through connectOaf.
                connectionState = CONNECTION_STATE_IDLE
                notifyWaiters()
                Logger2.error(TAG, "onServiceTerminated")
            }
        })
        Logger2.debug(TAG, "bindRequestService result $connected")
        // A null client gives null here, which, like false, puts the state back to IDLE so a later
        // call can retry.
        if (connected != true) {
            connectionState = CONNECTION_STATE_IDLE
        }
    }

    private fun notifyWaiters() {
        // Wakes a thread parked in waitForOafConnect before its one-second timeout, on both
        // connect and disconnect.
        synchronized(lock) { lock.notifyAll() }
    }

    /**
     * Enqueues first, then triggers a bind; if a bind is already running, the event waits for that
     * bind's onConnected.
     */
    private fun queueEvent(event: PendingEvent) {
        Logger2.info(TAG, "handleOafDisconnectEvent()...")
        synchronized(this.pendingEvents) {
            this.pendingEvents.offer(event)
        }
        connectOaf()
    }

    /**
     * Drains the queue in arrival order, replaying each event through its public method and
     * discarding the boolean results. The queue lock is held for the whole drain.
     */
    private fun processOafMessages() {
        Logger2.info(TAG, "handleOafMessage()...")
        synchronized(this.pendingEvents) {
            while (true) {
                val event = this.pendingEvents.poll() ?: break
                when (event.code) {
                    // A list event (registerDiscoveryRequests) carries its requests and no address.
                    TYPE_DISCOVERY_REQUEST_REGISTER_ADDRESS -> if (event.requests.isEmpty()) registerOafDiscoveryWithMacAddress(
                        event.key,
                        event.address
                    ) else registerDiscoveryRequests(event.key, event.requests.filterIsInstance<RequestInfo>())
                    TYPE_DISCOVERY_REQUEST_START_DISCOVERY -> startOafDiscovery(event.key)
                    TYPE_DISCOVERY_REQUEST_STOP_DISCOVERY -> stopOafDiscovery(event.key)
                    TYPE_DISCOVERY_REQUEST_UNREGISTER -> unregisterOafDiscovery(event.key)
                    TYPE_DISCOVERY_REQUEST_RESUME_DISCOVERY -> resumeOafDiscovery(event.key)
                    TYPE_DISCOVERY_REQUEST_PAUSE_DISCOVERY -> pauseOafDiscovery(event.key)
                    else -> Logger2.error(TAG, "unKnown type!!")
                }
            }
        }
    }

    /**
     * Produces "TORDEREN-" followed by the hex of the bytes derived from keyId, so keyId must itself
     * be a hex string.
     */
    private fun buildDiscoveryKey(keyId: String): String =
        "TORDEREN-${ByteUtils.toHex(DigitalKeyUtil.deriveKeyIdBytes(ByteUtils.hexToBytes(keyId)))}"

    /**
     * Returns true only when connected and the client reports code 0. When not connected, it
     * queues the call and returns false even though the call runs later. Example: keyId "0A1B" is
     * sent as a one-item list under the key built by buildDiscoveryKey("0A1B").
     */
    fun startOafDiscovery(keyId: String?): Boolean {
        if (keyId == null) {
            Logger2.error(TAG, "startOafDiscovery keyId is null! ")
            return false
        }
        Logger2.debug(TAG, "startOafDiscovery")
        if (connectionState != CONNECTION_STATE_CONNECTED) {
            Logger2.info(TAG, "Oaf is not connected")
            queueEvent(PendingEvent(TYPE_DISCOVERY_REQUEST_START_DISCOVERY, keyId))
            return false
        }
        val keyIds = ArrayList<String>()
        keyIds.add(keyId)
        synchronized(this.lock) {
            return handleResult(requestClient?.startDiscovery(PACKAGE_NAME, buildDiscoveryKey(keyId), keyIds))
        }
    }

    /**
     * Example: null (no client) gives false, 0 gives true, 3 gives false.
     */
    private fun handleResult(result:Int?): Boolean {
        Logger2.debug(TAG, "handleResult: $result")
        if (result == null) return false
        // Only result code 0 counts as success
        return when (result) {
            0 -> true
            else -> false
        }
    }

    /**
     * Same connected-or-queue pattern as startOafDiscovery, but the client call is not made under
     * lock.
     */
    fun stopOafDiscovery(keyId: String?): Boolean {
        if (keyId == null) {
            Logger2.error(TAG, "stopOafDiscovery keyId is null! ")
            return false
        }
        Logger2.debug(TAG, "stopOafDiscovery")
        if (connectionState != CONNECTION_STATE_CONNECTED) {
            Logger2.info(TAG, "Oaf is not connected")
            queueEvent(PendingEvent(TYPE_DISCOVERY_REQUEST_STOP_DISCOVERY, keyId))
            return false
        }
        val keyIds = ArrayList<String>()
        keyIds.add(keyId)
        return handleResult(requestClient?.stopDiscovery(PACKAGE_NAME, buildDiscoveryKey(keyId), keyIds))
    }

    /**
     * Mirrors stopOafDiscovery with unregisterDiscoveryRequest; a queued unregister runs after any
     * events queued before it.
     */
    fun unregisterOafDiscovery(keyId: String?): Boolean {
        if (keyId == null) {
            Logger2.error(TAG, "unregisterOafDiscovery keyId is null! ")
            return false
        }
        Logger2.debug(TAG, "unregisterOafDiscovery")
        if (connectionState != CONNECTION_STATE_CONNECTED) {
            Logger2.info(TAG, "Oaf is not connected")
            queueEvent(PendingEvent(TYPE_DISCOVERY_REQUEST_UNREGISTER, keyId))
            return false
        }
        val keyIds = ArrayList<String>()
        keyIds.add(keyId)
        return handleResult(
            requestClient?.unregisterDiscoveryRequest(
                PACKAGE_NAME,
                buildDiscoveryKey(keyId),
                keyIds
            )
        )
    }

    /**
     * Returns nothing, so neither a queued call nor the client's result code reaches the caller;
     * handleResult here only logs.
     */
    fun resumeOafDiscovery(keyId: String?) {
        if (keyId == null) {
            Logger2.error(TAG, "resumeOafDiscovery keyId is null! ")
            return
        }
        Logger2.debug(TAG, "resumeOafDiscovery ")
        if (connectionState != CONNECTION_STATE_CONNECTED) {
            Logger2.info(TAG, "Oaf is not connected")
            queueEvent(PendingEvent(TYPE_DISCOVERY_REQUEST_RESUME_DISCOVERY, keyId))
            return
        }
        val keyIds = ArrayList<String>()
        keyIds.add(keyId)
        handleResult(requestClient?.resumeDiscovery(PACKAGE_NAME, buildDiscoveryKey(keyId), keyIds))
    }

    /**
     * Same shape as resumeOafDiscovery, calling pauseDiscovery.
     */
    fun pauseOafDiscovery(keyId: String?) {
        if (keyId == null) {
            Logger2.error(TAG, "pauseOafDiscovery keyId is null! ")
            return
        }
        Logger2.debug(TAG, "pauseOafDiscovery")
        if (connectionState != CONNECTION_STATE_CONNECTED) {
            Logger2.info(TAG, "Oaf is not connected")
            queueEvent(PendingEvent(TYPE_DISCOVERY_REQUEST_PAUSE_DISCOVERY, keyId))
            return
        }
        val keyIds = ArrayList<String>()
        keyIds.add(keyId)
        handleResult(requestClient?.pauseDiscovery(PACKAGE_NAME, buildDiscoveryKey(keyId), keyIds))
    }

    /**
     * Example: joinWithDash("CCC", "app1") gives "CCC-app1", the discovery key of the suspend
     * overloads.
     */
    internal fun joinWithDash(a: String, b: String): String = "$a-$b"

    /**
     * Runs block on the shared bound client and reports true only for result code 0. A bind
     * failure or an exception in block becomes false rather than propagating.
     */
    private suspend fun safeCall(
        context: Context,
        name: String,
        block: (DiscoveryClient) -> Int
    ): Boolean {
        val result = runCatching {
            block(getRequestClient(context))
        }
        // Cancellation is rethrown so the caller's coroutine still cancels instead of seeing
        // false.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // Logs every call, successful or not, with its code or exception.
        Logger2.warn(TAG, "$name safeCall ${result.getOrNull()}", result.exceptionOrNull())
        // A failed call is treated as result code 2
        return (result.getOrNull() ?: 2) == 0
    }


    /**
     * Returns the cached client when the last bind succeeded. Otherwise, it either binds itself or
     * waits for the binder's emitted result.
     */
    private suspend fun getRequestClient(context: Context): DiscoveryClient {
        val lastResult = resultFlow.replayCache.lastOrNull()

        // Only one caller rebuilds the client; the others wait for the emitted result
        if (lastResult?.isSuccess != true && busyState.compareAndSet(false, true)) {
            // Clears the cached failure so waiting callers' first() suspends until the new result
            // instead of returning the old one.
            resultFlow.resetReplayCache()

            // runCatching turns a bind failure into a Result, so it is emitted to waiters instead
            // of escaping.
            val newConnection = runCatching {
                bindRequestClient(context)
            }
            resultFlow.emit(newConnection)
            busyState.value = false
        }

        // Returns the replayed or newly emitted client. A failed Result throws here, which
        // safeCall turns into false.
        return resultFlow.first().getOrThrow()
    }

    /**
     * Binds a fresh DiscoveryClient. It fails at once if connect returns false; otherwise the
     * coroutine stays suspended until the continuation handed to DiscoveryCallback, with this
     * client and manager, is resumed.
     */
    private suspend fun bindRequestClient(context: Context): DiscoveryClient =
        suspendCancellableCoroutine { continuation ->
            val requestClient = DiscoveryClient(context)
            val connected = requestClient.connect(
                DiscoveryCallback(
                    continuation,
                    requestClient,
                    this
                )
            )
            if (!connected) {
                continuation.resumeWithException(Exception("connectRequestClient fail"))
            }
        }

    /**
     * Suspend overload: uses the shared bound client and the key type-appId instead of
     * buildDiscoveryKey, and never queues.
     */
    suspend fun startOafDiscovery(
        context: Context,
        type: String,
        appId: String,
        keyId: String
    ): Boolean = safeCall(context, "startOafDiscovery") {
        it.startDiscovery(PACKAGE_NAME, joinWithDash(type, appId), listOf(keyId))
    }

    /**
     * Same as the suspend startOafDiscovery, calling stopDiscovery.
     */
    suspend fun stopOafDiscovery(
        context: Context,
        type: String,
        appId: String,
        keyId: String
    ): Boolean = safeCall(context, "stopOafDiscovery") {
        it.stopDiscovery(PACKAGE_NAME, joinWithDash(type, appId), listOf(keyId))
    }

    /**
     * Same as the suspend startOafDiscovery, calling unregisterDiscoveryRequest.
     */
    suspend fun unregisterOafDiscovery(
        context: Context,
        type: String,
        appId: String,
        keyId: String
    ): Boolean = safeCall(context, "unregisterOafDiscovery") {
        it.unregisterDiscoveryRequest(PACKAGE_NAME, joinWithDash(type, appId), listOf(keyId))
    }

    /**
     * The configuration lambda runs on a new ScanFilter.Builder on each call, and the single
     * RequestInfo uses keyId as its filterId.
     */
    suspend fun registerOafDiscovery(
        context: Context,
        type: String,
        appId: String,
        keyId: String,
        configuration: ScanFilter.Builder.() -> Unit
    ): Boolean = safeCall(context, "registerOafDiscovery") {

        val builder = ScanFilter.Builder().apply(configuration)
        val list = ArrayList<RequestInfo>()
        list.add(RequestInfo().apply {
            this.filterId = keyId
            this.scanFilter = builder.build()
        })
        it.registerDiscoveryRequest(PACKAGE_NAME, joinWithDash(type, appId), list)
    }


    /**
     * Returns at once when connected. Otherwise, it starts a bind and waits up to 1000 ms, ending
     * early when notifyWaiters runs. A timeout returns without error, so connectionState may still
     * be unconnected afterwards.
     */
    private fun waitForOafConnect() {
        Logger2.debug(TAG, "checkAndWaitOafConnect ")
        if (connectionState != CONNECTION_STATE_CONNECTED) {
            synchronized(this.lock) {
                try {
                    connectOaf()
                    // wait releases the lock, so the listener's notifyWaiters can take it and wake
                    // this thread.
                    this.lock.wait(1000)
                } catch (e: InterruptedException) {
                    Logger2.error(TAG, "checkAndWaitOafConnect() Exception:" + e.message)
                }
            }
        }
    }

    /**
     * After the wait, it calls the client whatever connectionState is, with no queueing; a null
     * client returns false. OAFCCCBleScanManager sets up the filter builder from randomAddress and
     * irk.
     */
    fun registerOafDiscoveryWithIrk(
        digitalKeyId: String,
        irk: ByteArray,
        randomAddress: String
    ): Boolean {
        waitForOafConnect()
        Logger2.debug(TAG, "registerOafDiscoveryWithIRk randomAddress: $randomAddress")
        val requestInfoList = ArrayList<RequestInfo>()
        val scanFilterBuilder = ScanFilter.Builder()
        OAFCCCBleScanManager.setIrkDeviceAddress(scanFilterBuilder, randomAddress, irk)
        val requestInfo = RequestInfo()
        requestInfo.scanFilter = scanFilterBuilder.build()
        requestInfo.filterId = digitalKeyId
        requestInfoList.add(requestInfo)
        synchronized(this.lock) {
            return handleResult(
                requestClient?.registerDiscoveryRequest(
                    "com.heytap.accessory.plugin.opluscarlink",
                    buildDiscoveryKey(digitalKeyId),
                    requestInfoList
                )
            )
        }
    }

    /**
     * Waits first, then rejects null arguments with false. If still not connected, it queues keyId
     * and mac, and the replay calls this method again.
     */
    fun registerOafDiscoveryWithMacAddress(keyId: String?, mac: String?): Boolean {
        waitForOafConnect()
        if (keyId == null || mac == null) {
            Logger2.error(TAG, "registerOafDiscoveryWithMacAddress invalid params!")
            return false
        }
        Logger2.debug(TAG, "registerOafDiscovery")
        val requestInfoList = ArrayList<RequestInfo>()
        val scanFilterBuilder = ScanFilter.Builder()
        scanFilterBuilder.setDeviceAddress(mac)
        val requestInfo = RequestInfo()
        requestInfo.scanFilter = scanFilterBuilder.build()
        requestInfo.filterId = keyId
        requestInfoList.add(requestInfo)
        if (connectionState != CONNECTION_STATE_CONNECTED) {
            Logger2.info(TAG, "Oaf is not connected")
            queueEvent(PendingEvent(TYPE_DISCOVERY_REQUEST_REGISTER_ADDRESS, keyId, mac))
            return false
        } else {
            synchronized(this.lock) {
                return handleResult(
                    requestClient?.registerDiscoveryRequest(
                        PACKAGE_NAME,
                        buildDiscoveryKey(keyId),
                        requestInfoList
                    )
                )
            }
        }
    }


    /**
     * type is used as the discovery key as given. When connected, it registers the list and then
     * starts discovery for every filterId in it. Neither result reaches the caller; only the start
     * code is logged. Example: filterIds "a" and "b" start discovery for ["a", "b"].
     */
    fun registerDiscoveryRequests(type: String, list: List<RequestInfo>) {
        if (connectionState != CONNECTION_STATE_CONNECTED) {
            Logger2.info(TAG, "Oaf is not connected")
            queueEvent(PendingEvent(TYPE_DISCOVERY_REQUEST_REGISTER_ADDRESS, type, list))
            return
        }
        requestClient?.registerDiscoveryRequest(PACKAGE_NAME, type, list)
        val list1 = arrayListOf<String>()
        list.forEach {
            list1.add(it.filterId)
        }
        val code = requestClient?.startDiscovery(PACKAGE_NAME, type, list1)
        Logger2.debug(TAG, "startDiscovery $code")
    }

    /**
     * keyId, when not null, goes to setDeviceAddress, which expects a Bluetooth address string. A
     * null keyId scans for any device advertising the CCC service UUID.
     */
    fun startCccPairingScan(keyId: String?) {
        val pairingFilter = listOf(
            ScanFilter.Builder().apply {
                this.setServiceUuid(BleUtil.getCccServiceUuid())
                if (keyId != null) {
                    this.setDeviceAddress(keyId)
                }
            }.build()
        )

        // The type is the provider's app id "CCC-PairingScan"; the filterId "cccPairingScan" tells
        // the provider that a result belongs to the pairing scan.
        registerDiscoveryRequests("CCC-PairingScan", pairingFilter.map {
            RequestInfo().apply {
                scanFilter = it
                filterId = "cccPairingScan"
            }
        })
    }

    companion object {
        private const val TAG = "DiscoverManager"
        private const val PACKAGE_NAME = "com.heytap.accessory.plugin.opluscarlink"

        /**
         * Codes for PendingEvent.code only; processOafMessages dispatches on them.
         */
        private const val TYPE_DISCOVERY_REQUEST_UNREGISTER = 2
        private const val TYPE_DISCOVERY_REQUEST_START_DISCOVERY = 3
        private const val TYPE_DISCOVERY_REQUEST_STOP_DISCOVERY = 4
        private const val TYPE_DISCOVERY_REQUEST_RESUME_DISCOVERY = 5
        private const val TYPE_DISCOVERY_REQUEST_PAUSE_DISCOVERY = 6
        private const val TYPE_DISCOVERY_REQUEST_REGISTER_ADDRESS = 1

        /**
         * IDLE lets connectOaf bind, CONNECTING blocks a second bind, and CONNECTED lets the
         * blocking methods call the client directly.
         */
        private const val CONNECTION_STATE_CONNECTED = 1
        private const val CONNECTION_STATE_CONNECTING = 2
        private const val CONNECTION_STATE_IDLE = 0

        /**
         * Volatile for the double-checked locking in getInstance; it holds a manager built on the
         * application context.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: OplusDiscoverManager? = null

        fun instanceOrNull(): OplusDiscoverManager? = instance

        /**
         * Double-checked: the first check skips the lock once an instance is set, and the second
         * stops two threads that both saw null from building two managers.
         */
        fun getInstance(context: Context): OplusDiscoverManager {
            if (instanceOrNull() == null) {
                synchronized(OplusDiscoverManager::class) {
                    if (instanceOrNull() == null) {
                        setInstance(OplusDiscoverManager(context.applicationContext))
                    }
                }
            }
            return instanceOrNull()!!
        }

        /**
         * Replaces the instance unconditionally.
         */
        fun setInstance(oplusDiscoverManager: OplusDiscoverManager) {
            instance = oplusDiscoverManager
        }
    }
}
