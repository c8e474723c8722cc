/*
 * Sends a proprietary command that switches an applet identifier on or off on the secure element.
 * Both methods wrap the identifier in a single TLV under tag 0x4F and send it through transmitRaw
 * with INS 0xF0 and P1 0x01; they differ only in P2, which is 0x01 for on and 0x00 for off. Each
 * one returns status 0 only when the reply is exactly the bare 90 00 status word.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

/**
 *
 * 激活识别码
 *
 */
internal class ActivateAidExec(scp03Sender: Scp03Sender?, channel: Channel?) : DkaExecutor(scp03Sender, channel) {
    /**
     * The aid must not be null, because aid!! throws before anything is sent.
     */
    fun activateAidOn(aid: ByteArray?): ExecuteResult {
        val tlv = TlvElementList()
        tlv.add(TlvElement(ByteUtils.intsToBytes(0x4F), aid!!))
        Logger2.debugApdu(TAG, "tlv is $tlv")
        Logger2.debugApdu(TAG, "ACTIVATE_AID input aid: " + ByteUtils.toHex(aid))
        val data = transmitRaw(
            TlvTags.proprietaryCla,
            -16, //0xF0
            0x01.toByte(),
            0x01,
            tlv.encode()
        )
        // Success needs a reply of exactly two bytes; a reply such as 01 90 00, with data before
        // the status word, is reported as status 1.
        return if (data.size == 2 && data[0].toInt() == -112 && data[1].toInt() == 0) {
            ExecuteResult(data.clone(), 0)
        } else ExecuteResult(data.clone(), 1)
    }

    /**
     * The same request as activateAidOn, except that P2 is 0x00.
     */
    fun activateAidOff(aid: ByteArray?): ExecuteResult {
        val tlv = TlvElementList()
        tlv.add(TlvElement(ByteUtils.intsToBytes(0x4F), aid!!))
        Logger2.debugApdu(TAG, "tlv is $tlv")
        Logger2.debugApdu(TAG, "ACTIVATE_AID input aid: " + ByteUtils.toHex(aid))
        val data = transmitRaw(
            TlvTags.proprietaryCla,
            -16,
            0x01.toByte(),
            0x00,
            tlv.encode()
        )
        return if (data.size == 2 && data[0].toInt() == -112 && data[1].toInt() == 0) {
            ExecuteResult(data.clone(), 0)
        } else ExecuteResult(data.clone(), 1)
    }

    companion object {
        private const val TAG = "ActivatedAIDExec"
    }
}
