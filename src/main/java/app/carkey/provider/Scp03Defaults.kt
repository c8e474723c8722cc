/*
 * Builds an SCP03 sender from keys fixed in the code, using the same key bytes for encryption,
 * command MAC and response MAC. The key version comes from a private helper and is widened from
 * Byte to Int.
 */
package app.carkey.provider

import com.oplus.cardigitalkey.utils.ByteUtils
import app.carkey.provider.Scp03Executor.Scp03SenderExecutor
import app.carkey.provider.Scp03Executors.Scp03Sender

/**
 * Default SCP03 executor factory with built-in keys.
 */
class Scp03Defaults {

    companion object {
        fun createSender(): Scp03Sender {
            return Scp03SenderExecutor(
                encKey = ByteUtils.hexToBytes("404142434445464748494A4B4C4D4E4F"),
                macKey = ByteUtils.hexToBytes("404142434445464748494A4B4C4D4E4F"),
                rmacKey = ByteUtils.hexToBytes("404142434445464748494A4B4C4D4E4F"),
                keyVersion = this.getKeyVersion().toInt()
            )
        }

        private fun getKeyVersion(): Byte {
            return 48
        }
    }
}
