/*
 * Declares the sender and receiver contracts for the SCP03 channel, plus a factory that chooses
 * where a sender comes from. Calls made through these interfaces get the defaults declared here:
 * encryption on, error-response MAC on, R-MAC check on and status word in the response MAC. Each
 * factory method returns the locally keyed sender from Scp03Defaults unless its config check
 * reports user mode. In user mode it returns whatever the network task yields, and that result is
 * nullable.
 */
package app.carkey.provider

import com.oplus.cardigitalkey.dkf.task.net.GetScp03SenderNetTask
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.LogUtil

/**
 * Factory and interfaces for SCP03 (Secure Channel Protocol 03) operations.
 */
class Scp03Executors {

    interface Scp03Sender {
        fun genCommand(header: ByteArray, data: ByteArray?, le: Byte?, encrypt: Boolean = true, includeStatusWord: Boolean = false): ByteArray
        fun processResponse(response: ByteArray, isErrorResponse: Boolean = true, isRmac: Boolean = true): ByteArray
        fun getSenderKeyVersion(): Int
    }

    interface Scp03Receiver {
        fun processCommand(command: ByteArray, sheildMode: Boolean = false): ByteArray
        fun genResponse(payload: ByteArray?, statusWord: ByteArray, isEncryptPayload: Boolean = true): ByteArray
    }

    companion object factory {
        /**
         * Outside TORDEREN user mode this uses the built-in local keys. In user mode it returns the
         * sender produced by the network task for "torderen".
         */
        fun createTorderenExecutor(): Scp03Sender? {
            return if (!ConfigUtil.isTorderenUserMode()) {
                LogUtil.debug("BasicScp03Executor", "debug mode, use local torderen scp03")
                Scp03Defaults.createSender()
            } else {
                LogUtil.debug("BasicScp03Executor", "user mode, use tsm torderen scp03")
                GetScp03SenderNetTask().execute("torderen")
            }
        }

        /**
         * Same selection as createTorderenExecutor; only the config check and the network-task
         * argument differ.
         */
        fun createCccExecutor(): Scp03Sender? {
            return if (!ConfigUtil.isCccUserMode()) {
                LogUtil.debug("BasicScp03Executor", "debug mode, use local ccc scp03")
                Scp03Defaults.createSender()
            } else {
                LogUtil.debug("BasicScp03Executor", "user mode, use tsm ccc scp03")
                GetScp03SenderNetTask().execute("ccc")
            }
        }
    }
}
