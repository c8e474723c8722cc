/*
 * Keeps one shared OMAPI secure element session and builds command executors on top of it. The
 * session is created lazily from the context passed to initialize, and each attempt's result is
 * replayed through sessionFlow. A compare-and-set on sessionCreating lets a single caller create
 * the session while other callers read the latest emitted result. dispose closes and forgets the
 * session, and a key-data listener registered in createSECommandExecutor also calls it. Session
 * and SCP03 key requests suspend on contextFlow until initialize has supplied a context.
 */
package com.oplus.cardigitalkey.torderen.se

import android.content.Context
import android.se.omapi.SEService
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.torderen.TORDERENApiDigitalKeyFramework
import com.oplus.cardigitalkey.torderen.se.command.CPlcInfo
import com.oplus.cardigitalkey.torderen.se.respondent.SessionKeys
import com.oplus.cardigitalkey.torderen.se.transmitter.SECoroutineTransmitter
import com.oplus.cardigitalkey.torderen.se.transmitter.TransmitterContext
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore
import org.torderen.android.digitalkey.DigitalKeyData
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object SEServiceManager : TORDERENApiDigitalKeyFramework.ApiInitializer {

    private suspend fun getSESession(keyId: ByteArray): SecureElementSession {
        // A new session is built only when nothing successful is cached and this caller wins the
        // flag, so a cached failure leads to a retry on the next call.
        if (isSessionUnusable() && sessionCreating.compareAndSet(false, true)) {
            val result = runCatching {
                createSession(context = contextFlow.first(), keyId = keyId)
            }
            // Failures are emitted too, so callers waiting in getSESession receive the exception
            // instead of suspending indefinitely.
            sessionFlow.emit(result)
            sessionCreating.value = false
        }
        // getOrThrow rethrows the cached creation error to every caller that reads a failed
        // result.
        return sessionFlow.first().getOrThrow()
    }

    /**
     * Runs the SEService connection callback off the caller's coroutine.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private val sessionFlow = MutableSharedFlow<Result<SecureElementSession>>(
        replay = 1,
        extraBufferCapacity = 1
    )
    private val sessionCreating: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * True when no result has been emitted yet, or when the last one is a failure.
     */
    private fun isSessionUnusable(): Boolean =
        sessionFlow.replayCache.lastOrNull()?.isSuccess != true

    @Throws(ApiException::class, IOException::class)
    private suspend fun createSession(
        context: Context,
        keyId: ByteArray
    ): SecureElementSession {
        Logger2.log("SE", "createSession keyId: ${ByteUtils.toHex(keyId)}")
        // Starts with its only permit taken; released once the service connects.
        val onConnectedLatch = Semaphore(1, 1)
        val seService = SEService(context, executorService) {
            onSEServiceConnected(onConnectedLatch)
        }
        // Suspends until onSEServiceConnected releases the permit.
        onConnectedLatch.acquire()
        // If the reader lookup or openSession fails, the service is shut down before rethrowing,
        // so a failed attempt leaves no bound service behind.
        val seSession = try {
            val eSE1 = seService.readers.find { it.name == "eSE1" }
                ?: throw ApiException(-1, "eSE1 is null")
            eSE1.openSession()
        } catch (e: Throwable) {
            seService.shutdown()
            throw e
        }
        return SESessionImpl(seService, seSession, keyId)
    }

    private fun onSEServiceConnected(output: Semaphore) {
        Logger2.log("SE", "SEService Connection successful")
        output.release()
    }


    private val contextFlow = MutableSharedFlow<Context>(replay = 1)

    private val scp03KeyFlow: MutableStateFlow<SessionKeys?> = MutableStateFlow(null)

    private val cplcFlow: MutableStateFlow<CPlcInfo?> = MutableStateFlow(null)

    suspend fun getScp03Key(): SessionKeys {
        // Retries until the compare-and-set succeeds. If another caller stores keys first, the
        // next pass reads and returns them. If getScp03 returns null, null replaces null and the
        // call throws.
        while (true) {
            val old = scp03KeyFlow.value
            val new = old ?: getScp03(contextFlow.first())
            if (scp03KeyFlow.compareAndSet(old, new)) {
                return new ?: throw ApiException(-1, "scp03Key is null")
            }
        }
    }

    override fun dispose() {
        Logger2.log("SE", "dispose")
        // Only a successfully created session is closed. Clearing the replay cache makes the next
        // getSESession create a new one.
        sessionFlow.replayCache.lastOrNull()?.getOrNull()?.close()
        sessionFlow.resetReplayCache()
    }

    override fun initialize(context: Context) {
        Logger2.log("SE", "initialize")
        contextFlow.tryEmit(context)
    }

    suspend fun createSECommandExecutor(
        keyId: ByteArray,
        aid: ByteArray,
        isPrimary: Boolean = true,
        le: Byte? = null
    ): CommandExecutor2 {
        // Any key-data change reported to this listener disposes the single shared session, not a
        // session for this key alone.
        DigitalKeyManager.getInstance(AppUtil.getAppContext()).registerListener(keyId, "") {
            onKeyDataChanged(it)
        }
        val session = getSESession(keyId)
        val coroutineTransmitter = SECoroutineTransmitter(session, keyId, aid, isPrimary, le)
        return createExecutor(coroutineTransmitter)
    }

    private fun onKeyDataChanged(digitalKeyData: DigitalKeyData) {
        dispose()
    }

    private fun createExecutor(transmitter: TransmitterContext): CommandExecutor2 =
        CommandExecutor(transmitter)


    /** The TORDEREN key applet, whose channel relays the car's APDUs. */
    fun getAid(): ByteArray = TlvTags.getDkaAid()

    /**
     * Read once, when the object is first initialised.
     */
    private val keyBytes: ByteArray = TlvTags.defaultKeyBytes()

    fun getKeyBytes(): ByteArray {
        return keyBytes
    }

}
