/*
 * Stand-in for the phone's NFC controller and NFC service as the car's reader meets them in the
 * field. A SELECT by name routes the APDUs that follow either to the app's HCE service (the AIDs
 * of its host-apdu-service) or to an applet of the embedded secure element "eSE1" that is
 * available contactless; leaving the HCE service deactivates it (DESELECTED, or LINK_LOSS when
 * the field drops). The eSE's EVT_TRANSACTION reaches the app as Android's NFC service delivers
 * it: the android.nfc.action.TRANSACTION_DETECTED broadcast with the applet's AID and the event.
 */
package standin.car

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.cardemulation.HostApduService
import com.android.se.CardCrypto
import com.android.se.EmbeddedSecureElement

class NfcField(
    private val context: Context,
    private val se: EmbeddedSecureElement,
    private val hceAids: List<ByteArray>,
    /** The HCE service's processCommandApdu and onDeactivated. */
    private val hce: (ByteArray) -> ByteArray?,
    private val hceDeactivated: (Int) -> Unit,
) : ReaderLink {
    private var hceActive = false
    private var channel: EmbeddedSecureElement.LogicalChannel? = null

    init {
        se.hciListener = { aid, data ->
            // Android's intent also carries the data nfc://secure:0/eSE1/<AID> that the app's filter
            // names; Robolectric registers manifest receivers without their data, so it goes to the
            // package by action, the AID in its extras.
            context.sendBroadcast(
                Intent(NfcAdapter.ACTION_TRANSACTION_DETECTED).setPackage(context.packageName)
                    .putExtra(NfcAdapter.EXTRA_AID, aid).putExtra(NfcAdapter.EXTRA_DATA, data)
                    .putExtra(NfcAdapter.EXTRA_SECURE_ELEMENT_NAME, "eSE1")
            )
        }
    }

    /** One command from the reader and the answer it gets. */
    @Synchronized
    override fun transceive(apdu: ByteArray): ByteArray {
        if (apdu.size > 5 && apdu[0] == 0.toByte() && apdu[1] == 0xA4.toByte() && apdu[2] == 4.toByte()) {
            val aid = apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF))
            closeChannel()
            if (hceAids.any { it.contentEquals(aid) }) {
                hceActive = true
                return hce(apdu) ?: NO_ANSWER
            }
            leaveHce(HostApduService.DEACTIVATION_DESELECTED)
            val applet = se.applet(aid)
            if (applet == null || !applet.contactlessActive) return NOT_FOUND
            return se.openLogicalChannel(aid)!!.also { channel = it }.selectResponse
        }
        if (hceActive) return hce(apdu) ?: NO_ANSWER
        return channel?.transmit(apdu) ?: NOT_FOUND
    }

    /** The reader's field drops. */
    @Synchronized
    override fun off() {
        leaveHce(HostApduService.DEACTIVATION_LINK_LOSS)
        closeChannel()
    }

    private fun leaveHce(reason: Int) {
        if (hceActive) hceDeactivated(reason)
        hceActive = false
    }

    private fun closeChannel() {
        channel?.close()
        channel = null
    }

    companion object {
        private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        private val NO_ANSWER = byteArrayOf(0x6F, 0x00)
    }
}
