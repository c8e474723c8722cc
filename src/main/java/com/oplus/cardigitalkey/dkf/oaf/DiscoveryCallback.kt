/*
 * Connection listener for a single bind started by OplusDiscoverManager.bindRequestClient.
 * onConnected resumes the waiting coroutine with its client. onDisconnected clears the manager's
 * resultFlow replay cache, so the next getRequestClient call binds again instead of reusing this
 * client.
 */
package com.oplus.cardigitalkey.dkf.oaf

import com.heytap.accessory.plugin.discovery.ConnectionListener
import com.heytap.accessory.plugin.discovery.DiscoveryClient
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class DiscoveryCallback(
    private val continuation: CancellableContinuation<DiscoveryClient>,
    private val client: DiscoveryClient,
    private val manager: OplusDiscoverManager,
) : ConnectionListener {
    override fun onConnected() {
        Logger2.debug(TAG, "onServiceInitialized")
        continuation.resume(client)
    }

    override fun onDisconnected() {
        Logger2.debug(TAG, "onServiceTerminated")
        manager.resultFlow.resetReplayCache()
    }

    private companion object {
        private const val TAG = "DiscoverManager"
    }
}
