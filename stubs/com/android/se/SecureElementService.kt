/*
 * Stand-in for the phone's OMAPI secure-element service (com.android.se/.SecureElementService)
 * and the embedded secure element behind its reader "eSE1". The app reaches it through the real
 * android.se.omapi.SEService: under Robolectric the binder below is handed to bindService (see
 * the tests' SeStandIn). Every answer is computed by EmbeddedSecureElement from its own state.
 */
package com.android.se

import android.os.ServiceSpecificException
import android.se.omapi.ISecureElementChannel
import android.se.omapi.ISecureElementListener
import android.se.omapi.ISecureElementReader
import android.se.omapi.ISecureElementService
import android.se.omapi.ISecureElementSession
import android.se.omapi.SEService

class SecureElementService(val se: EmbeddedSecureElement = EmbeddedSecureElement()) : ISecureElementService.Stub() {

    private val reader = Reader()

    override fun getReaders(): Array<String> = arrayOf(READER)

    override fun getReader(name: String?): ISecureElementReader {
        if (name != READER) throw IllegalArgumentException("no reader $name")
        return reader
    }

    /**
     * Every package is allowed here, while the platform's service checks the secure element's
     * access rules for each one.
     */
    override fun isNfcEventAllowed(reader: String?, aid: ByteArray?, packageNames: Array<out String>?, userId: Int): BooleanArray =
        BooleanArray(packageNames?.size ?: 0) { true }

    override fun getInterfaceVersion(): Int = ISecureElementService.VERSION
    override fun getInterfaceHash(): String = ISecureElementService.HASH

    inner class Reader : ISecureElementReader.Stub() {
        private val sessions = mutableListOf<Session>()
        override fun isSecureElementPresent(): Boolean = true
        override fun openSession(): ISecureElementSession = Session().also { synchronized(sessions) { sessions.add(it) } }
        override fun closeSessions() = synchronized(sessions) { sessions.toList() }.forEach { it.close() }
        override fun reset(): Boolean { closeSessions(); return true }
        override fun getInterfaceVersion(): Int = ISecureElementReader.VERSION
        override fun getInterfaceHash(): String = ISecureElementReader.HASH
    }

    inner class Session : ISecureElementSession.Stub() {
        private val channels = mutableListOf<Channel>()
        @Volatile private var closed = false
        override fun getAtr(): ByteArray = se.atr
        override fun close() { closeChannels(); closed = true }
        override fun closeChannels() = synchronized(channels) { channels.toList() }.forEach { it.close() }
        override fun isClosed(): Boolean = closed

        // The basic channel is kept by the phone's own stack; apps only get logical channels.
        override fun openBasicChannel(aid: ByteArray?, p2: Byte, listener: ISecureElementListener?): ISecureElementChannel? = null

        /**
         * The listener and access rules are ignored here, while the platform's service refuses a
         * null listener.
         */
        override fun openLogicalChannel(aid: ByteArray?, p2: Byte, listener: ISecureElementListener?): ISecureElementChannel? {
            if (closed) throw IllegalStateException("session closed")
            val ch = se.openLogicalChannel(aid)
                ?: throw ServiceSpecificException(SEService.NO_SUCH_ELEMENT_ERROR, "applet not found")
            return Channel(ch).also { synchronized(channels) { channels.add(it) } }
        }

        override fun getInterfaceVersion(): Int = ISecureElementSession.VERSION
        override fun getInterfaceHash(): String = ISecureElementSession.HASH
    }

    inner class Channel(private val ch: EmbeddedSecureElement.LogicalChannel) : ISecureElementChannel.Stub() {
        override fun close() = ch.close()
        override fun isClosed(): Boolean = ch.closed
        override fun isBasicChannel(): Boolean = false
        override fun getSelectResponse(): ByteArray = ch.selectResponse
        /**
         * Only the length is checked here; the platform's service refuses MANAGE CHANNEL and
         * SELECT by DF name, which here reach the card.
         */
        override fun transmit(command: ByteArray): ByteArray {
            if (ch.closed) throw IllegalStateException("channel closed")
            if (command.size < 4) throw IllegalArgumentException("command too short")
            return ch.transmit(command)
        }
        /**
         * Always false here, while the platform's service tries to select the next occurrence of
         * the applet.
         */
        override fun selectNext(): Boolean = false
        override fun getInterfaceVersion(): Int = ISecureElementChannel.VERSION
        override fun getInterfaceHash(): String = ISecureElementChannel.HASH
    }

    companion object {
        const val READER = "eSE1"
    }
}
