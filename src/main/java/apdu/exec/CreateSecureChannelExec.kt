/*
 * Opens an SCP03-style secure channel. It sends an initialize-update command (80 50) directly on
 * the channel with a random host challenge. It then derives session encryption, MAC and
 * response-MAC keys from the session's static keys and both challenges, and checks the card's
 * cryptogram. Only if that check passes are the keys installed into the session. A host cryptogram
 * is then sent with instruction 0x82 through transmit2. session must be set before execute is
 * called.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executor
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.KdfUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import java.io.IOException

/**
 *
 * 创建安全通道
 *
 */
internal class CreateSecureChannelExec(mScp03Sender: Scp03Sender, channel: Channel?, private val aid: ByteArray) :
    DkaExecutor(mScp03Sender, channel) {

    override fun execute(): ExecuteResult {
        try {
            // A null channel fails at once with empty data, because the first command goes
            // straight to the channel and not through transmit2.
            if (channel == null) {
                Logger2.error(TAG, "channel is null")
                return ExecuteResult(ByteArray(0), 1)
            }
            val hostChallenge = ByteUtils.randomBytes(8)
            // The command is 80 50, the key version as P1, P2 00, Lc 08, the 8 challenge bytes and
            // Le 00, which makes 14 bytes.
            val iu: ByteArray = ByteUtils.intsToBytes(
                0x80, 0x50,
                session!!.getSenderKeyVersion(),
                0x00,
                0x08
            ) + hostChallenge + 0x00.toByte()
            Logger2.debugApdu(TAG, "iuCommand: " + iu.toHexString())
            val iuResponse: ByteArray = channel!!.transmit(iu)
            Logger2.debugApdu(TAG, "i-u command = " + ByteUtils.toHex(iu))
            Logger2.debugApdu(TAG, "i-u response = " + ByteUtils.toHex(iuResponse))
            // This needs a response of at least 29 bytes. The card challenge is at bytes 13 to 20.
            val cardChallenge = iuResponse.copyOfRange(13, 21)
            val hostCryptogram = iuResponse.copyOfRange(21, 29)
            // The host challenge followed by the card challenge gives a 16-byte context, and every
            // derivation below uses it.
            val receiveData = hostChallenge + cardChallenge
            //calculate session key（SCPSessionKey）：Enc Key + Mac Key + Rmac Key(SCP03 SCPSessionKey)
            val session = this.session as Scp03Executor
            val encKeyDef = (session as Scp03Executor).encKey
            // Each session key is 16 bytes and uses its own derivation constant. The encryption
            // key comes from the static encKey, and both MAC keys come from the static macKey.
            val sessionEncKey = KdfUtil.deriveKeyWithHeader(
                encKeyDef,
                KdfUtil.ByteConstants.getSecondValue(), receiveData, 16
            )
            val sessionMacKey = KdfUtil.deriveKeyWithHeader(
                (session as Scp03Executor).macKey,
                KdfUtil.ByteConstants.getThirdValue(), receiveData, 16
            )
            val sessionRmacKey = KdfUtil.deriveKeyWithHeader(
                (session as Scp03Executor).macKey,
                KdfUtil.ByteConstants.getFourthValue(), receiveData, 16
            )
            Logger2.debugApdu(TAG, "session keys derived")
            // The card's cryptogram (bytes 21 to 28, derivation constant 0) must match the one
            // derived here, or the card is not authenticated and no keys are installed.
            if (!hostCryptogram.contentEquals(KdfUtil.deriveKeyWithHeader(sessionMacKey, 0x00, receiveData, 8))) {
                return ExecuteResult(iuResponse, 1)
            }
            // Keys are installed only after the card cryptogram matches, so a failed check leaves
            // the session's keys unchanged.
            session.updateKeys(sessionEncKey, sessionMacKey, sessionRmacKey)
            // The 8-byte host cryptogram uses the first derivation constant, which is different
            // from the card's constant 0.
            val hostCryptogramValue = KdfUtil.deriveKeyWithHeader(
                sessionMacKey,
                KdfUtil.ByteConstants.getFirstValue(), receiveData, 8
            )
            Logger2.debugApdu(TAG, "hostCryptoGram = " + ByteUtils.toHex(hostCryptogramValue))
            // P1 is 0x11 only for secondAid, and firstAid or any other aid gives 0x33.
            val state = if (!aid.contentEquals(TlvTags.firstAid)) {
                if (aid.contentEquals(TlvTags.secondAid)) {
                    0x11
                } else {
                    0x33
                }
            } else {
                0x33
            }
            val extAuthResult = transmit2(
                TlvTags.cla,
                0x82.toByte(), state.toByte(), 0x00,
                hostCryptogramValue, null, false
            )
            Logger2.debugApdu(TAG, "extAuthResult = " + ByteUtils.toHex(extAuthResult))
            // The result is a success only when the response ends with 90 00. The full response is
            // returned either way.
            return ExecuteResult(
                extAuthResult,
                if (!ByteUtils.endsWith(extAuthResult, ByteUtils.hexToBytes("9000"))) 1 else 0
            )
        } catch (e: IOException) {
            // An IOException from the channel gives a failure with empty data.
            return ExecuteResult(ByteArray(0), 1)
        }
    }

    companion object {
        private const val TAG = "CreateSecureChannelExec"
    }
}
