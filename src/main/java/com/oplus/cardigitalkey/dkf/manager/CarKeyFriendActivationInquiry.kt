/*
 * Polls a key-management network task in the background to resume a friend car key. When the
 * resume succeeds and the endpoint status is "STATUS_ACTIVE", it sends an activate request and
 * reports the status through the event callback. start launches the one worker thread, which calls
 * tryResume repeatedly, and stop interrupts it.
 */
package com.oplus.cardigitalkey.dkf.manager

import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.dkf.task.net.ManageKeyNetTask
import com.oplus.cardigitalkey.utils.Logger2
import org.solrafen.android.ccc.digitalkey.IDigitalKeyEventCallback

internal class CarKeyFriendActivationInquiry(
    private val endpoint: CarKeyEndpoint,
    private val eventCallback: IDigitalKeyEventCallback
) {

    companion object {
        private const val INQUIRY_TIMES = 40
        private const val INQUIRY_TIME_INTERVAL_MILLI_SECOND = 1000L
    }

    // Retries the resume request once per interval until it succeeds or the thread is interrupted.
    private val inquiryThread = object : Thread() {
        override fun run() {
            // The loop makes at most 40 attempts about one second apart, so polling ends after
            // roughly 40 seconds even if no attempt succeeds.
            for (i in 0 until INQUIRY_TIMES) {
                // The flag is checked before each attempt, so an interrupt that arrives during a
                // network call stops the next attempt.
                if (currentThread().isInterrupted) {
                    break
                }
                if (tryResume(endpoint, eventCallback)) {
                    Logger2.debug("CarKeyFriendActivationInquiry", "inquiry success, break")
                    break
                }
                try {
                    Logger2.debug("CarKeyFriendActivationInquiry", "inquiry times: $i")
                    sleep(INQUIRY_TIME_INTERVAL_MILLI_SECOND)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    break
                }
            }
        }
    }

    fun tryResume(endpoint: CarKeyEndpoint, eventCallback: IDigitalKeyEventCallback): Boolean {
        val result = ManageKeyNetTask().execute(endpoint.keyId, null, "RESUME", null, null, endpoint.vehicleOemName, null, null)
        Logger2.debug("CarKeyFriendActivationInquiry", "resume result is $result")
        // Resume must succeed and the status must already be active; otherwise false is returned
        // and the thread retries.
        if (result && endpoint.status == "STATUS_ACTIVE") {
            val activateResult = ManageKeyNetTask().execute(endpoint.keyId, endpoint.type, "ACTIVATE", null, null, null, null, null)
            // The callback and the true return follow whether or not activateResult succeeded.
            endpoint.mSendActiveActionToCloud = activateResult
            Logger2.debug(
                "CarKeyFriendActivationInquiry", "send activate to cloud result is " +
                        "$activateResult, endpoint status is ${endpoint.status}"
            )
            eventCallback.onStatusChangedInternal(endpoint.status)
            return true
        }
        return false
    }

    fun start() {
        Logger2.debug("CarKeyFriendActivationInquiry", "inquiry start")
        // A Thread cannot be started twice, so a second start call throws.
        inquiryThread.start()
    }

    fun stop() {
        Logger2.debug("CarKeyFriendActivationInquiry", "inquiry interrupt")
        inquiryThread.interrupt()
    }
}
