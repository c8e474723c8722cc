/*
 * Opens OMAPI channels to an applet on a secure element through one Session and wraps each channel
 * in an SETransmitter that also gets this session and keyId. Before opening, openTransmitter takes
 * a channel lock through AppUtil. It releases the lock itself only when opening throws or returns
 * no channel, so on success the lock is still held when the transmitter is returned. All open
 * failures reach the caller as ApiException. close closes the session and then shuts down the
 * SEService.
 */
package com.oplus.cardigitalkey.torderen.se

import android.se.omapi.SEService
import android.se.omapi.Session
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.se.transmitter.SETransmitter
import com.oplus.cardigitalkey.torderen.se.transmitter.Transmitter
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SESessionImpl(
    private val service: SEService,
    private val session: Session,
    private val keyId: ByteArray,
) : SecureElementSession {
    override suspend fun openTransmitter(
        aid: ByteArray,
        logical: Boolean,
        pipeId: Byte?,
    ): Transmitter {
        // Taking the lock runs on Dispatchers.IO, so any blocking while waiting for it stays off
        // the caller's thread.
        withContext(Dispatchers.IO) {
            AppUtil.acquireChannelLock(TAG)
        }
        val channel = try {
            if (logical) {
                // A non-null pipeId is passed as the P2 byte of the SELECT command that the
                // channel sends. When it is null, the single-argument overload is used.
                if (pipeId != null) {
                    session.openLogicalChannel(aid, pipeId)
                } else {
                    session.openLogicalChannel(aid)
                }
            } else {
                if (pipeId != null) {
                    session.openBasicChannel(aid, pipeId)
                } else {
                    session.openBasicChannel(aid)
                }
            }
        } catch (e: Exception) {
            // Callers only ever see ApiException: other failures become ERROR_ON_OPEN_CHANNEL and
            // ApiException passes through unchanged. The channel lock is given back first.
            AppUtil.releaseChannelLock(TAG)
            if (e !is ApiException) {
                throw ApiException(ERROR_ON_OPEN_CHANNEL, "open channel failed")
            } else {
                throw e
            }
        } ?: run {
            // A null channel means no channel was available for the AID. The lock is released and
            // NULL_CHANNEL is thrown, with the AID in hex.
            AppUtil.releaseChannelLock(TAG)
            throw ApiException(NULL_CHANNEL, "${aid.toHexString()} channel is null")
        }
        return SETransmitter(this, channel, keyId)
    }

    override fun close() {
        // Both calls share one runCatching, so if session.close() throws, service.shutdown() is
        // skipped and the error is only logged.
        runCatching {
            session.close()
            service.shutdown()
        }.onFailure { Logger2.instance.error("SE", "close onFailure", it) }
    }

    companion object {
        const val TAG = "SESessionImpl"
        const val ERROR_ON_OPEN_CHANNEL = -2
        const val NULL_CHANNEL = -1
    }
}
