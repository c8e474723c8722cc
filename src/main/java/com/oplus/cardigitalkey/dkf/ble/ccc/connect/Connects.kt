/*
 * Wraps the callback-based connect in a coroutine with a five-second timeout and shares the
 * outcome between callers of the same connection. Two weakly keyed maps hold a busy flag and a
 * one-slot replay flow of results for each connection. The caller that wins the flag runs the
 * attempt and emits its result, while the other callers wait for the cached or next emitted
 * result. disconnect clears both, so the next connect starts a fresh attempt.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc.connect

import android.annotation.SuppressLint
import android.content.Context
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnectCallback
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnection
import com.oplus.cardigitalkey.dkf.ble.ccc.scan.CCCBleScanException
import com.oplus.cardigitalkey.utils.Logger2
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import java.util.WeakHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Weak keys let an entry go once the connection is no longer referenced elsewhere. A replay of one
 * keeps only the latest result.
 */
private val connectionResults by lazy { WeakHashMap<CarKeyBleConnection, MutableSharedFlow<Result<Unit>>>() }

/**
 * Each connection has its own flag and result flow.
 */
private val connecting by lazy { WeakHashMap<CarKeyBleConnection, MutableStateFlow<Boolean>>() }

fun CarKeyBleConnection.disconnect() {
    getConnectionResults(this).resetReplayCache()
    getConnectingState(this).value = false
}

@SuppressLint("MissingPermission")
suspend fun CarKeyBleConnection.connect(context: Context) {
    Logger2.d("CarKeyBleConnection", "connect ${getConnectionResults(this).replayCache.size} ${getConnectingState(this).value}")
    // compareAndSet lets only one concurrent caller start an attempt. A ready connection whose
    // cached result is a success skips straight to reading that result.
    if (needsReconnect() && getConnectingState(this).compareAndSet(false, true)) {
        // Clearing a stale failure makes waiters suspend until this attempt emits, instead of
        // failing at once.
        getConnectionResults(this).resetReplayCache()
        val result = runCatching {
            withTimeout(5000) {
                suspendCancellableCoroutine { continuation ->
                    connect(context, object : CarKeyBleConnectCallback {
                        override fun onSuccess(connection: CarKeyBleConnection) {
                            continuation.resume(Unit)
                        }

                        override fun onFailure(code: Int) {
                            continuation.resumeWithException(
                                CCCBleScanException(
                                    code, "onFailure"
                                )
                            )
                        }
                    })
                }
            }
        }
        getConnectingState(this).value = false
        // A CancellationException while this coroutine is still active comes from withTimeout and
        // is kept as a failure. If the caller itself was cancelled, waiters get an
        // IllegalStateException instead, so they are not cancelled too.
        val cancelled = result.exceptionOrNull() is CancellationException && !currentCoroutineContext().isActive
        getConnectionResults(this).emit(
            if (cancelled) Result.failure(IllegalStateException("Connect attempt cancelled", result.exceptionOrNull())) else result
        )
        // Once the result is published, a cancelled caller rethrows its cancellation here.
        currentCoroutineContext().ensureActive()
    }
    // Returns on success and throws the stored exception on failure. While another caller's
    // attempt is running, this suspends until that attempt emits.
    getConnectionResults(this).first().getOrThrow()
}

private fun getConnectingState(connection: CarKeyBleConnection): MutableStateFlow<Boolean> =
    synchronized(connecting) { connecting.getOrPut(connection) { MutableStateFlow(false) } }

private fun getConnectionResults(connection: CarKeyBleConnection): MutableSharedFlow<Result<Unit>> =
    synchronized(connectionResults) { connectionResults.getOrPut(connection) { MutableSharedFlow(1) } }

private fun CarKeyBleConnection.needsReconnect(): Boolean {
    if (!isReady()) return true
    // A ready connection still reconnects when no result is cached or the last cached result was a
    // failure.
    return getConnectionResults(this).replayCache.lastOrNull()?.isSuccess != true
}
