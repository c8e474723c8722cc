/*
 * Stores an encrypted mailbox on the secure element in two commands over the channel that
 * BasicOmaTask opens. First the ePk and the encrypted mailbox are written as TLVs into a buffer
 * with WriteBufferExec. Then SetConfidentialDataExec is called for keyId at the given offset.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.SetConfidentialDataExec
import apdu.exec.WriteBufferExec
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

class SetConfidentialDataTask(
    private val keyId: ByteArray,
    private val offset: ByteArray,
    private val ePk: ByteArray,
    private val encryptedMailbox: ByteArray,
    context: Context,
    private val listener: Scp03Sender?
) : BasicOmaTask(context, listener) {


    /**
     * Returns true only when both commands report result 0. It returns false if init failed, if
     * the buffer write failed, if offset is not two bytes long, or if the second command failed.
     * Every return after the init check calls deInit first.
     */
    fun setConfidentialData(): Boolean
    {
        if (!isInitialized)
        {
            Logger2.error(TAG, "Init Failed")
            return false
        }
        // write to buffer
        val ePkTlv = TlvElement(ByteUtils.intsToBytes(0x97), ePk)
        val emailBoxTlv = TlvElement(ByteUtils.intsToBytes(0x4A), encryptedMailbox)

        // The buffer gets both encodings joined, with the ePk TLV first and the mailbox TLV after
        // it.
        val writeBufferLastApdu = WriteBufferExec(
            ePkTlv.encode() + emailBoxTlv.encode(), callback, channel
        ).execute()
        if (writeBufferLastApdu.result != 0)
        {
            Logger2.error(TAG, "WriteBufferExec Failed!")
            deInit()
            return false
        }

        // offset must be two bytes long
        if (offset.size != 2)
        {
            Logger2.error(TAG, "offset wrong")
            deInit()
            return false
        }
        val setConfidentialDataLastApdu = SetConfidentialDataExec(
            keyId, offset, channel, listener
        ).execute()
        if (setConfidentialDataLastApdu.result != 0)
        {
            Logger2.error(TAG, "SetConfidentialDataExec Failed!")
            deInit()
            return false
        }

        Logger2.debug(TAG, "Set confidential mailbox succeeded, de-init")
        deInit()
        return true
    }

    companion object
    {
        const val TAG = "SetConfidentialDataTask"
    }
}
