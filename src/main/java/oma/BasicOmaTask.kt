package oma

import android.content.Context
import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeySeService
import com.oplus.cardigitalkey.utils.TlvTags

/**
 * @Description Basic OMA Task implements session management
 */
open class BasicOmaTask(
    private val context: Context,
    callback: Scp03Executors.Scp03Sender? = null
) {
    /**
     * Like sessionService, this stays null when the channel lock was not taken.
     */
    private var callback: Scp03Executors.Scp03Sender? = null
    private var sessionService: CarKeySeService? = null

    /**
     * If the lock is busy, no session is opened and isReady() returns false.
     */
    init {
        // the session is only opened when the shared channel lock could be taken
        if (AppUtil.acquireChannelLock("BasicTorderenOmaTask")) {
            this.callback = callback
            try {
                // establish the connection with SE and store it into so that send() could be called be following logic
                sessionService = CarKeySeService(context, callback, TlvTags.appletAid(), false)
            } catch (e: Exception) {
                // The lock taken above is released before rethrowing, so a failed connect does not
                // leave it held.
                AppUtil.releaseChannelLock("BasicTorderenOmaTask")
                throw e
            }
        }
    }

    /**
     * Get OMA channel
     *
     * @return channel to talk with OMA
     */
    fun getChannel(): Channel? {
        return sessionService?.currentChannel
    }

    /**
     * Get OMA session service state
     *
     * @return true if OMA session service is running
     */
    fun isReady(): Boolean {
        return try {
            sessionService?.isInitialized == true
        } catch (e: Exception) {
            // The same applies to a failing state check: the lock is freed before the exception
            // propagates.
            AppUtil.releaseChannelLock("BasicTorderenOmaTask")
            throw e
        }
    }

    /**
     * Release OMA session service
     */
    fun release() {
        // without a session the channel lock was never taken by this task
        val service = sessionService ?: return
        try {
            service.deInit()
        } finally {
            // The lock is released even when deInit throws.
            AppUtil.releaseChannelLock("BasicTorderenOmaTask")
        }
    }
}
