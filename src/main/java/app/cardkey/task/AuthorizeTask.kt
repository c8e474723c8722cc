/*
 * Runs a certificate-and-entitlement authorization on the secure element and returns the bytes
 * read back, or null on any failure. authorize opens with manageUa(1) and writes the TLV-encoded
 * certificate list through WriteBufferExec. It then forwards a second TLV command carrying the key
 * id, an optional token range and the entitlement data, and reads back as many bytes as the
 * forward reply names. It closes with manageUa(0). Every failure after manageUa(1) sends
 * manageUa(0) and deInit before returning null, so this order of steps must be kept.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.DkaExecutor.ExecuteResult
import apdu.exec.ForwardDataExec
import apdu.exec.ManageUaExec
import apdu.exec.ReadBufferExec
import apdu.exec.WriteBufferExec
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import app.carkey.provider.Scp03Executors.Scp03Sender

class AuthorizeTask(
    private val dialog: CarKeySharingDialog,
    context: Context,
    callback: Scp03Sender?
) : BasicOmaTask(context, callback) {

    companion object {
        const val TAG = "AuthorizeTask"
    }

    /**
     * 开始授权
     */
    fun authorize(): ByteArray? {
        if (!isInitialized) {
            Logger2.error(TAG, "Init false")
            return null
        }
        // All three certificates must be present before anything is sent; here only deInit runs,
        // because manageUa(1) has not been issued yet.
        if (dialog.externalCaCert == null || dialog.friendInstanceCaCert == null ||
            dialog.friendEndpointCert == null
        ) {
            Logger2.error(TAG, "Friend cert null")
            deInit()
            return null
        }

        if (!manageUa(1)) {
            deInit()
            return null
        }
        // Tags 7F20, 7F22 and 7F24 carry the encoded external CA, friend instance CA and friend
        // endpoint certificates, in that order.
        val elements = mutableListOf(
            TlvElement(
                ByteUtils.intsToBytes(0x7F, 0x20),
                dialog.externalCaCert!!.encoded
            ),
            TlvElement(
                ByteUtils.intsToBytes(0x7F, 0x22),
                dialog.friendInstanceCaCert!!.encoded
            ),
            TlvElement(
                ByteUtils.intsToBytes(0x7F, 0x24),
                dialog.friendEndpointCert!!.encoded
            )
        )
        val elementList: TlvElementList = TlvElementList(elements)
        // Only when the config is 0 and the endpoint has an encryption attestation are those bytes
        // appended as a fourth element.
        if (dialog.friendTokenAndSlotIdConfig == 0) {
            if (dialog.endpoint?.encryptionAttestation != null) {
                elementList.add(
                    TlvElement(
                        dialog.endpoint!!.encryptionAttestation!!,
                        0
                    )
                )
            }
        }
        Logger2.debug(TAG, "Certificate List: $elementList")
        val certData: ByteArray = elementList.encode()

        val writeBufferExec = WriteBufferExec(
            certData, callback, this.channel
        )
        val writeBuffer: ExecuteResult = writeBufferExec.execute()
        if (writeBuffer.result != 0) {
            Logger2.error(TAG, "WriteBufferExec Failed!")
            manageUa(0)
            deInit()
            return null
        }


        // This is checked only after the buffer write, so a failure here must still undo
        // manageUa(1).
        if (dialog.endpoint?.keyId == null || dialog.entitlementData == null) {
            Logger2.error(TAG, "kei id or entitlement data null")
            manageUa(0)
            deInit()
            return null
        }

        val elements2 = mutableListOf(
            TlvElement(
                ByteUtils.intsToBytes(0x50), dialog.endpoint!!.keyId!!
            )
        )
        val elementList2: TlvElementList = TlvElementList(elements2)

        if (dialog.friendTokenAndSlotIdConfig == 0) {
            // A missing slot index aborts the whole flow: after cleanup, the non-local return
            // leaves authorize with null.
            val index: Int = dialog.friendSlotIdIndex ?: run {
                Logger2.error(TAG, "mFriendSlotIdIndex null")
                manageUa(0)
                deInit()
                return null
            }

            // The offset is the slot index times the token length; for example, index 3 with
            // 16-byte tokens gives offset 48. Tag 4A then carries offset and length as two 2-byte
            // fields.
            val offset: Int =
                index * dialog.endpoint!!.mailBoxMapping.immobilizerTokenLength
            val immobilizerTokenLength: Int = dialog.endpoint!!.mailBoxMapping.immobilizerTokenLength

            Logger2.debug(
                TAG,
                "Token offset: $offset, token length: $immobilizerTokenLength"
            )

            elementList2.add(
                TlvElement(
                    ByteUtils.intsToBytes(0x4A),
                    ByteUtils.intToBytes(offset, 2) + ByteUtils.intToBytes(
                        immobilizerTokenLength, 2
                    )
                )
            )
        }

        elementList2.add(
            TlvElement(
                ByteUtils.intsToBytes(0x58), dialog.entitlementData!!
            )
        )

        Logger2.debug(TAG, "authorize command data list: $elementList2")
        val commandData: ByteArray = elementList2.encode()

        val forwardDataExec = ForwardDataExec(
            commandData, callback, this.channel
        )
        val forwardData: ExecuteResult = forwardDataExec.execute()
        if (forwardData.result != 0) {
            Logger2.error(TAG, "Authorize failed!")
            manageUa(0)
            deInit()
            return null
        }

        // The forward reply is read as an integer giving how many bytes ReadBufferExec must fetch.
        val length = ByteUtils.bytesToInt(forwardData.data)
        val readBufferExec =
            ReadBufferExec(length, callback, this.channel)
        val readBuffer: ExecuteResult = readBufferExec.execute()
        if (readBuffer.result != 0) {
            Logger2.error(TAG, "Read buffer failed")
            manageUa(0)
            deInit()
            return null
        }

        // If closing fails, the bytes already read are dropped and null is returned.
        if (!manageUa(0)) {
            deInit()
            return null
        }

        deInit()
        return readBuffer.data
    }

    /**
     * Sends ManageUaExec with the given command (1 before the exchange, 0 after). On failure it
     * calls deInit itself, so callers that also call deInit reach it twice.
     */
    private fun manageUa(command: Int): Boolean {
        val manageUaExec = ManageUaExec(
            command, callback, this.channel
        )
        val manageUa: ExecuteResult = manageUaExec.execute()
        if (manageUa.result != 0) {
            Logger2.error(TAG, "ManageUaExec Failed!")
            deInit()
            return false
        }
        return true
    }
}
