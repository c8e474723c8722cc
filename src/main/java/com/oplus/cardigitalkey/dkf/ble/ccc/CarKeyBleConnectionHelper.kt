/*
 * Groups every IDigitalKeyCallback waiting on the same digital key id behind one shared
 * DigitalKeyCallback, so a single result can answer all of them. The first request for an id
 * creates the shared callback and starts its 15-second timer, and later requests for that id join
 * its list. A result, error or timeout takes the entry out of the map, notifies every queued
 * listener once on the single executor thread, then clears the list and cancels the timer.
 */
package com.oplus.cardigitalkey.dkf.ble.ccc

import com.oplus.cardigitalkey.utils.Logger2
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.solrafen.android.ccc.digitalkey.DigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback

class CarKeyBleConnectionHelper {

    private companion object {
        private const val TAG = "CarKeyBleConnectionHelper"
    }

    /**
     * One thread runs both the timeouts and every change to each callback list, so the lists are
     * never touched from two threads at once.
     */
    private val scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    // One pending connection callback per digital key id
    private val connectionCallbacks = HashMap<String, ConnectionDigitalKeyCallback>()

    fun addDigitalKeyCallback(digitalKeyId: String, digitalKeyCallback: IDigitalKeyCallback): DigitalKeyCallback<Void> {
        synchronized(connectionCallbacks) {
            // Creates a shared callback, and starts its timer, only on the first request for an
            // id; later requests reuse it until it is removed.
            val connectionDigitalKeyCallback = connectionCallbacks.computeIfAbsent(digitalKeyId) {
                ConnectionDigitalKeyCallback(scheduledExecutorService, digitalKeyId)
            }
            connectionDigitalKeyCallback.addDigitalKeyCallback(digitalKeyCallback)
            return connectionDigitalKeyCallback
        }
    }

    private fun removeConnectionCallback(callback: ConnectionDigitalKeyCallback) {
        synchronized(connectionCallbacks) {
            // Removes by value, so an entry is dropped only while it still maps to this exact
            // callback instance.
            connectionCallbacks.values.remove(callback)
        }
    }

    inner class ConnectionDigitalKeyCallback(
        scheduledExecutorService: ScheduledExecutorService,
        private val digitalKeyId: String
    ) : DigitalKeyCallback<Void>() {

        private val callbacks = ArrayList<IDigitalKeyCallback>()

        // Reports error 30021 if no result arrives within 15 seconds
        private var timeoutFuture: ScheduledFuture<*>? = scheduledExecutorService.schedule({
            onTimeout()
        }, 15, TimeUnit.SECONDS)

        fun addDigitalKeyCallback(digitalKeyCallback: IDigitalKeyCallback) {
            scheduledExecutorService.execute {
                callbacks.add(digitalKeyCallback)
                Logger2.debug(TAG, "addDigitalKeyCallback: count -> ${callbacks.size}")
            }
        }

        override fun onResult(result: Void?) {
            // Removing the map entry before notifying means a new request for the same id gets a
            // fresh callback instead of joining one that has already finished.
            removeConnectionCallback(this)
            scheduledExecutorService.execute {
                Logger2.debug(TAG, "onResult: count -> ${callbacks.size}")
                for (callback in callbacks) {
                    callback.onVoidResult()
                }
                release()
            }
        }

        override fun onError(error: Throwable) {
            removeConnectionCallback(this)
            scheduledExecutorService.execute {
                Logger2.warn(TAG, "onError: count -> ${callbacks.size}", error)
                // Error codes travel in the message text: "30021" gives 30021, and a null message
                // gives 0.
                val errorCode = error.message?.toInt() ?: 0
                for (callback in callbacks) {
                    callback.onRemoteError(errorCode)
                }
                release()
            }
        }

        /**
         * Called after a result or an error; cancelling the timer keeps a finished request from
         * also reporting a timeout.
         */
        private fun release() {
            callbacks.clear()
            removeConnectionCallback(this)
            timeoutFuture?.cancel(false)
            timeoutFuture = null
        }

        private fun onTimeout() {
            onRemoteError(30021)
            Logger2.debug(TAG, "time out")
        }
    }
}
