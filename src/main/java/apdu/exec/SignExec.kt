/*
 * Packs keyId under tag 0x50 and the arbitrary bytes under tag 0x58 into one TLV list, then sends
 * it with instruction 0x30 and keyIndex as P1. Both the command body and the reply are logged in
 * hex. On a trailing 90 00 the reply comes back without its status word and with status 0.
 * Otherwise a full copy comes back with status 1.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

internal class SignExec: DkaExecutor {
    private var arbitrary: ByteArray
    private var keyId: ByteArray
    private var keyIndex: Byte

    constructor(arbitrary: ByteArray, keyId: ByteArray, keyIndex: Byte, session: Scp03Sender?, channel: Channel?) : super(session, channel) {
        this.arbitrary = arbitrary
        this.keyId = keyId
        this.keyIndex = keyIndex
    }

    override fun execute(): ExecuteResult {
        // Element order is fixed: keyId first, then arbitrary.
        val dataToSign: ByteArray = TlvElementList(
            mutableListOf(
                TlvElement(ByteUtils.hexToBytes("50"), keyId),
                TlvElement(ByteUtils.hexToBytes("58"), arbitrary)
            )
        ).encode()
        Logger2.instance.debug("SignExec", "data is  " + ByteUtils.toHex(dataToSign))
        val response = transmit2(TlvTags.cla, 0x30.toByte(), keyIndex, 0,
            dataToSign, 0, true
        )
        Logger2.instance.debug("SignExec", "response is  " + ByteUtils.toHex(response))
        // A reply shorter than two bytes counts as failure rather than being indexed.
        val success = (response.size > 1 && response[response.size - 2] == 0x90.toByte() && response[response.size - 1] == 0x00.toByte())
        val ret = if (success) 0 else 1
        // Example: a 66-byte reply ending in 90 00 yields 64 result bytes.
        val resp = if (success) {
            response.copyOfRange(0, response.size - 2)
        } else {
            response.copyOf()
        }
        return ExecuteResult(resp, ret)
    }
}
