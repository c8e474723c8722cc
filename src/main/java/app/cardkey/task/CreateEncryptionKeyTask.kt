/*
 * Asks the secure element to create an encryption key for a key id and returns the bytes it then
 * reads back. createEncryptionKey calls CreateEncryptionKeyExec, takes the two-byte big-endian
 * length from its response and passes it to ReadBufferExec. Either failure calls deInit and
 * returns null.
 */
package app.cardkey.task

import android.content.Context
import app.carkey.provider.Scp03Executors
import apdu.exec.CreateEncryptionKeyExec
import apdu.exec.ReadBufferExec
import com.oplus.cardigitalkey.utils.Logger2

/**
 * create encryption key for the given key id.
 *
 */
class CreateEncryptionKeyTask(private var keyId: ByteArray, context: Context,
                              callback: Scp03Executors.Scp03Sender?) : BasicOmaTask(context, callback) {

    fun createEncryptionKey(): ByteArray? {
        if (!isInitialized) {
            Logger2.error(TAG, "Init Failed")
            return null
        }

        // create the encryption key for keyId
        val createEncryptionKeyResponse = CreateEncryptionKeyExec(keyId, callback, channel).execute()
        if (createEncryptionKeyResponse.result != 0) {
            Logger2.error(TAG, "CreateEncryptionKeyExec Failed!")
            this.deInit()
            return null
        }

        // read the result of the size given in the response
        val fullSize = (createEncryptionKeyResponse.data[0].toInt() and 0xFF shl 8) +
                (createEncryptionKeyResponse.data[1].toInt() and 0xFF)
        // A length of 0x00, 0x40 gives a 64-byte read. A response with fewer than two bytes throws
        // instead.
        val readBufferResponse = ReadBufferExec(fullSize, callback, channel).execute()
        if (readBufferResponse.result != 0) {
            Logger2.error(TAG, "Read buffer failed, deInit")
            this.deInit()
            return null
        }

        Logger2.debug(TAG, "CreateEncryptionKey complete")
        this.deInit()
        // deInit runs before the raw buffer data is returned unchanged.
        return readBufferResponse.data
    }

    companion object {
        private const val TAG = "CreateEncryptionKeyTask"
    }
}
