/*
 * Asks the secure element to sign a hash under a key ID. sign checks the channel and the hash
 * length, then sends the key ID and hash TLVs in one SignCommand. On success it strips the status
 * word and returns the value of the TLV in the reply. Every failure is logged and returns null,
 * and on any path past the isReady() check, release() is called before sign returns.
 */
package oma

import android.content.Context
import android.se.omapi.Channel
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

/**
 * Signs a 32-byte hash with the digital key identified by digitalKeyId.
 */
class SignOmaTask(private val context: Context, private val digitalKeyId: ByteArray, private val hash: ByteArray) :
    BasicOmaTask(context) {
        
    companion object {
        private const val TAG = "SignOmaTask"
        private val okStatusWord = ByteUtils.intsToBytes(0x90, 0x00)
        /**
         * Each call returns a new instance; nothing is cached.
         */
        fun getInstance(context: Context, digitalKeyId: ByteArray, hash: ByteArray) : SignOmaTask {
            
            return SignOmaTask(context, digitalKeyId, hash)
        }
    }

    fun sign(): ByteArray? {
        if (!isReady()) {
            Logger2.error(TAG, "Init Failed")
            release()
            return null
        }

        Logger2.info(
            TAG, "Sign for digitalKeyId: ${ByteUtils.toHex(digitalKeyId)}, " +
                    "data hash: ${ByteUtils.toHex(hash)}"
        )
        // Checked after isReady(), so this path also has to call release().
        if (hash.size != 32 ) {
            Logger2.error(TAG, "Wrong length sha256")
            release()
            return null
        }

        val keyIdTlv = TlvElement(TlvTags.keyIdTag(), digitalKeyId)
        val hashTlv = TlvElement(TlvTags.hashTag(), hash)
        val requestPayload = keyIdTlv.encode() + hashTlv.encode()
        Logger2.debug(TAG, "request: ${requestPayload.toHexString()}")

        val result = SignCommand(getChannel() ,requestPayload) .transmit()

        if (result.result != DkaExecutor.SUCCESS) {
            Logger2.error(
                TAG,
                "Sign failed with ${ByteUtils.toHex(result.data)}"
            )
            release()
            return null
        }
        release()
        Logger2.debug(TAG, "TlvElement: ${result.data.toHexString()}")
        // parse Sign response
        val signElement = TlvElement(result.data.copyOfRange(0, result.data.size - 2), 0)
        val signature = signElement.value

        Logger2.info(
            TAG, "attestation: ${ByteUtils.toHex(signature)}"
        )
        return signature
    }

    class SignCommand(channel: Channel?, private val payLoad: ByteArray) :
        DkaExecutor(null,channel) {
            /**
             * Single-frame APDU: INS 0x87, P1 and P2 zero, Lc the payload length, Le 0x00. Unlike
             * SharingRequestCommand, only 90 00 counts as success.
             */
            fun transmit(): ExecuteResult {
           try {
                  val header = ByteArray(5)
                header[0] = TlvTags.cla()
                header[1] = 0x87.toByte()
                header[2] = 0x00.toByte()
                header[3] = 0x00.toByte()
                header[4] = payLoad.size.toByte()

                val data: ByteArray = header + payLoad + byteArrayOf(0x00)
                val response: ByteArray = transmitNaked(data)
                val responseCodeSize = 2

                val responseCode = response.copyOfRange(
                    response.size - responseCodeSize,
                    response.size
                )

                return if (responseCode.contentEquals(okStatusWord)) {
                    ExecuteResult(response.clone(), SUCCESS)
                } else {
                    ExecuteResult(response.clone(), ADAPTER_NOT_MATCH)
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
                // A response too short to hold a status word fails the slicing above; the catch
                // reports it as ADAPTER_NOT_MATCH with an empty payload.
                return ExecuteResult(ByteArray(0), ADAPTER_NOT_MATCH)
            }
        }
    }
}
