/*
 * Connects to the Android OMAPI secure element service, picks the reader named "eSE1", opens a
 * session and, unless in raw mode, a logical channel to the given AID. When a sender is supplied,
 * it also runs CreateSecureChannelExec over that channel. The constructor takes the instance's
 * operation permit and waits on a process-wide permit, then starts SEService on a single-thread
 * executor, whose onConnected runs setup and hands the operation permit back. Callers should read
 * isInitialized before using currentChannel, and openChannel and closeChannel also take the
 * operation permit. deInit releases the channel, session, service and both permits, and each setup
 * failure after the reader lookup calls it.
 */
package com.oplus.cardigitalkey.dkf.manager

import android.content.Context
import android.os.DeadObjectException
import android.se.omapi.Channel
import android.se.omapi.Reader
import android.se.omapi.SEService
import android.se.omapi.Session
import apdu.exec.CreateSecureChannelExec
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import java.io.IOException
import java.util.NoSuchElementException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Acts as its own SEService listener, so setup runs on the executor thread created in the init
 * block, not on the constructing thread.
 */
class CarKeySeService(context: Context, callback: Scp03Sender?, aid: ByteArray?, isRaw: Boolean) : SEService.OnConnectedListener {
    private val context: Context
    /**
     * When non-null, channel setup is followed by a secure channel exchange through this sender.
     */
    private val callback: Scp03Sender?
    private var aid: ByteArray? = TlvTags.defaultAid()
    /**
     * When true, setup stops after the session is opened and no channel is created.
     */
    private val isRaw: Boolean
    private val executor: ExecutorService
    private var seService: SEService? = null
    private var session: Session? = null
    private var channel: Channel? = null
    /**
     * Written only by onConnected, from the executor thread, and read through isInitialized.
     */
    private var initialized = false
    /**
     * Fair and starting with one permit, which the constructor takes at once, so every guarded
     * operation waits until onConnected or deInit returns it.
     */
    private var operationSemaphore = Semaphore(1, true)
    /**
     * Tells onConnected that deInit has already returned the operation permit during setup, so it
     * is not released a second time.
     */
    private var deInitReleased = false
    val currentChannel: Channel?
        get() = channel
    /**
     * Set by openChannelInternal from the exception type, for example 2 for
     * NoSuchElementException, and set to 5 when secure channel setup fails. Success never resets
     * it, so an old value can remain.
     */
    var errorCode: Int = 0
        private set
    /**
     * Exposes the operation permit so callers can line up their own work with setup and channel
     * calls.
     */
    val semaphore: Semaphore
        get() = operationSemaphore

    /**
     * Frees resources in order: channel, session, service, executor. Then it marks the permit as
     * returned and releases both semaphores, so waiting callers and other instances can continue.
     */
    fun deInit() {
        try {
            if (channel != null && channel!!.isOpen) {
                channel?.close()
            }
            channel = null
            if (session != null && !session!!.isClosed) {
                session?.close()
            }
            session = null
            seService?.shutdown()
            seService = null
            // Only stops new tasks, so calling this from initInternal on the executor thread does
            // not cut short the running setup.
            executor.shutdown()
            deInitReleased = true
            operationSemaphore.release()
            Logger2.debug("CarKeySeService", "deInit: release dka_sem")
            dkaSemaphore.release()
            Logger2.info("CarKeySeService", "deInit success.")
        } catch (e: Exception) {
            Logger2.exception("CarKeySeService", "deInit: exception occurred", e)
            // Still closes what remains and drops references, so a later call does not reuse a
            // half-closed object.
            channel = null
            runCatching { session?.close() }
            session = null
            runCatching { seService?.shutdown() }
            seService = null
            executor.shutdown()
            deInitReleased = true
            operationSemaphore.release()
            dkaSemaphore.release()
        }
    }

    /**
     * Runs on the executor thread once the service connects. Releasing the permit here is what
     * unblocks isInitialized, openChannel and closeChannel.
     */
    override fun onConnected() {
        initialized = initInternal()
        Logger2.debug("CarKeySeService", "OnConnected: Thread Id " + Thread.currentThread().id + ", is init =  " + initialized)
        if (!deInitReleased) {
            operationSemaphore.release()
        }
    }

    val isInitialized: Boolean
        get() {
            // Waits up to 3 seconds for setup to hand back the permit. If the wait times out, it
            // returns whatever initialized holds at that moment, which can still be false.
            val acquired = operationSemaphore.tryAcquire(3, TimeUnit.SECONDS)
            Logger2.debug("CarKeySeService", "init: Thread id is " + Thread.currentThread().id + ", is init =  " + initialized)
            if (acquired) {
                operationSemaphore.release()
            }
            return initialized
        }

    /**
     * Returns true only when the session is open and, outside raw mode, a channel is open and any
     * secure channel exchange returned result 0. Most failures call deInit, which also closes the
     * executor that runs this method.
     */
    private fun initInternal(): Boolean {
        Logger2.debug("CarKeySeService", "initInternal: (velon wait) Thread Id = " + Thread.currentThread().id)
        var icounter = 0
        // Poll the connection state up to 5 times, 50 ms apart
        while (true) {
            icounter++
            if (seService?.isConnected == true || icounter >= 5) {
                if (seService != null && seService!!.isConnected) {
                    var reader: Reader? = null
                    try {
                        val readers = seService?.readers
                        if (readers != null) {
                            for (tReader in readers) {
                                // Readers are matched by exact name, so a device whose embedded
                                // element has another name fails with "reader not found".
                                if (tReader.name == "eSE1") {
                                    reader = tReader
                                    break
                                }
                            }
                        }
                    } catch (e: RuntimeException) {
                        // Failures from the service binder can arrive wrapped in a
                        // RuntimeException, so the cause is checked to log a dead service
                        // separately.
                        val cause = e.cause
                        if (cause is DeadObjectException) {
                            Logger2.error("CarKeySeService", "initInternal: SE service is dead (DeadObjectException) - " + cause.message)
                        } else {
                            Logger2.exception("CarKeySeService", "initInternal: RuntimeException when getting readers - " + e.message, e)
                        }
                        deInit()
                        return false
                    } catch (e: Exception) {
                        Logger2.exception("CarKeySeService", "initInternal: Exception when getting readers - " + e.message, e)
                        deInit()
                        return false
                    }
                    if (reader == null) {
                        Logger2.error("CarKeySeService", "initInternal: reader 'eSE1' not found")
                        return false
                    }
                    Logger2.debug("CarKeySeService", "initInternal: reader.name: " + reader.name)
                    try {
                        if (!reader.isSecureElementPresent) {
                            Logger2.error("CarKeySeService", "initInternal: SecureElement Not Present")
                            deInit()
                            return false
                        }
                    } catch (e2: IllegalStateException) {
                        Logger2.error("CarKeySeService", "initInternal: SecureElement Not Present, " + e2.message)
                        deInit()
                        return false
                    }
                    try {
                        val sess: Session? = reader.openSession()
                        // Stored before the null check so that deInit can see and close whatever
                        // was opened.
                        session = sess
                        if (sess == null) {
                            Logger2.error("CarKeySeService", "initInternal: openSession failed!")
                            deInit()
                            return false
                        }
                        Thread.sleep(50)
                    } catch (e3: IllegalStateException) {
                        Logger2.error("CarKeySeService", "initInternal: IllegalStateException when opening session - " + e3.message)
                        deInit()
                        return false
                    } catch (e4: Exception) {
                        Logger2.exception("CarKeySeService", "initInternal: Exception when opening session - " + e4.message, e4)
                        deInit()
                        return false
                    }
                    // Raw mode returns with only the session open, so currentChannel stays null.
                    if (isRaw) {
                        Logger2.error("CarKeySeService", "initInternal: do not open channel when israwSend")
                        return true
                    }
                    // Uses the AID given to the constructor. A failure leaves channel null and
                    // errorCode set, which the next check reads.
                    openChannelInternal(aid)
                    if (channel == null) {
                        if (callback != null) {
                            Logger2.error("CarKeySeService", "initInternal: openBasicChannel failed!")
                        } else {
                            Logger2.error("CarKeySeService", "initInternal: openLogicalChannel failed!")
                        }
                        deInit()
                        return false
                    } else {
                        if (callback != null) {
                            try {
                                // Runs synchronously on the executor thread, so onConnected does
                                // not release the permit until this exchange ends.
                                val config = CreateSecureChannelExec(callback!!, currentChannel!!, aid!!)
                                val exec = config.execute()
                                if (exec.result != 0) {
                                    deInit()
                                    errorCode = 5
                                    return false
                                }
                            } catch (e: IndexOutOfBoundsException) {
                                deInit()
                                errorCode = 5
                                return false
                            }
                        }
                        return true
                    }
                } else {
                    Logger2.error("CarKeySeService", "initInternal:service not connected, Thread Id = " + Thread.currentThread().id)
                    return false
                }
            }
            Logger2.debug("CarKeySeService", "initInternal: sleep 50ms wait for seService.Connected, icounter: " + icounter)
            Thread.sleep(50)
        }
    }

    /**
     * Returns false without touching the channel if the permit is not free within 2 seconds. On
     * success it also releases the process-wide permit so that another instance's constructor can
     * proceed.
     */
    fun closeChannel(): Boolean {
        if (!operationSemaphore.tryAcquire(2, TimeUnit.SECONDS)) {
            return false
        }
        Logger2.debug("CarKeySeService", "closeChannel: try close channel! basicc?: " + channel?.isBasicChannel)
        if (channel != null) {
            if (channel!!.isOpen) {
                channel!!.close()
            }
        }
        dkaSemaphore.release()
        operationSemaphore.release()
        return true
    }

    /**
     * isBasicChannel is only logged. The channel is always opened as a logical channel on the
     * current session, replacing the channel reference.
     */
    fun openChannel(aid: ByteArray?, isBasicChannel: Boolean?): Boolean {
        if (!operationSemaphore.tryAcquire(2, TimeUnit.SECONDS)) {
            return false
        }
        Logger2.debug("CarKeySeService", "openChannel: (isbasic?: " + isBasicChannel + ") with AID: " + ByteUtils.toHex(aid))
        openChannelInternal(aid)
        return if (channel == null) {
            Logger2.error("CarKeySeService", "openChannel: failed!")
            operationSemaphore.release()
            false
        } else {
            operationSemaphore.release()
            true
        }
    }

    /**
     * Does not take the permit itself, so callers must already hold it or be in setup. With no
     * session, session!! throws, the generic catch handles it, and errorCode becomes -1.
     */
    fun openChannelInternal(aid: ByteArray?) {
        Logger2.info("CarKeySeService", "openChannelInternal with AID: " + ByteUtils.toHex(aid))
        try {
            channel = session!!.openLogicalChannel(aid)
        } catch (e: IllegalStateException) {
            Logger2.error("CarKeySeService", "openChannelInternal: IllegalStateException - " + (e.message ?: "unknown"))
            channel = null
            errorCode = 4
            return
        } catch (e2: UnsupportedOperationException) {
            Logger2.error("CarKeySeService", "openChannelInternal: UnsupportedOperationException- " + e2.message)
            channel = null
            errorCode = 3
            return
        } catch (e3: NoSuchElementException) {
            Logger2.error("CarKeySeService", "openChannelInternal: NoSuchElementException- " + e3.message)
            channel = null
            errorCode = 2
            return
        } catch (e4: IOException) {
            Logger2.error("CarKeySeService", "openChannelInternal: IOException- " + e4.message)
            channel = null
            errorCode = 4
            return
        } catch (e5: SecurityException) {
            Logger2.error("CarKeySeService", "openChannelInternal: SecurityException- " + e5.message)
            channel = null
            errorCode = 4
            return
        } catch (e6: Exception) {
            Logger2.error("CarKeySeService", "openChannelInternal: Exception- " + e6.message)
            channel = null
            errorCode = -1
            return
        }
    }

    companion object {
        /**
         * Shared by every instance in the process: a constructor waits on it, and deInit or
         * closeChannel release it.
         */
        private val dkaSemaphore = Semaphore(1, true)

        /** A new service on every call, like the constructor. */
        fun getInstance(context: Context, callback: Scp03Sender?, aid: ByteArray?, isRaw: Boolean): CarKeySeService =
            CarKeySeService(context, callback, aid, isRaw)
    }

    init {
        this.context = context
        this.callback = callback
        // Replaces the default AID from the field initializer, even when the argument is null,
        // because the initializer runs first.
        this.aid = aid
        this.isRaw = isRaw
        // Blocks until the permit is free. For a new instance it always is, and it stays taken
        // until setup finishes.
        operationSemaphore.acquire()
        Logger2.info("CarKeySeService", "Constructor: input aid is " + ByteUtils.toHex(aid) + ", try acquire dka_sem ")
        // Waits at most 5 seconds for another instance to release the shared permit, then goes on
        // to start the service either way.
        dkaSemaphore.tryAcquire(5, TimeUnit.SECONDS)
        Logger2.info("CarKeySeService", "Constructor: dka_sem acquired, init Basic Oma Task, isRaw?: " + isRaw + ", aid: " + ByteUtils.toHex(aid))
        executor = Executors.newSingleThreadExecutor()
        // Binding starts here, and onConnected later runs on executor, so setup never runs on the
        // constructing thread.
        seService = SEService(context, executor, this)
    }
}
