/*
 * Builds an SCP03 sender for an applet type. In debug mode it uses fixed keys; otherwise it reuses
 * keys already stored through CarKeyConfigureManager. Only when no keys are stored does it run an
 * ECDH exchange: it posts CPLC and a fresh device public point, derives a shared secret from the
 * server's point, and uses the first 16 bytes to AES-decrypt a JSON key set. The keys are then
 * saved to the store for that type and read back through executeHasSaveScp. Offline, empty,
 * unparseable or null-field responses all end in null.
 */
package com.oplus.cardigitalkey.dkf.task.net

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import app.carkey.crypto.Aes128Cipher
import app.carkey.crypto.EcdhHelper
import app.carkey.provider.Scp03Executor
import app.carkey.provider.Scp03Executors

class GetScp03SenderNetTask : BasicNetTask() {
    /**
     * Decrypted key set. Each key is a hex string that is turned into bytes before saving, and
     * keySetVersion is stored unchanged.
     */
    data class SsdKeyPair (
        var key1: String,
        var key2: String,
        var key3: String,
        var keySetVersion: Int
    )

    /**
     * Server reply payload, all in hex: the server's public point, the IV and the ciphertext. If
     * any field is null, execute stops.
     */
    data class CommandDataSsd(
        var pkxServer: String?,
        var pkyServer: String?,
        var encryptedData: String?,
        var iv: String?
    )

    /**
     * The success flag is never read; execute only checks that data is present.
     */
    data class CommandResultSsd(
        var success: Boolean,
        val data: CommandDataSsd?
    )

    /**
     * Blocks the calling thread through Thread.sleep and a post whose result is read straight
     * away, so it should not run where blocking matters.
     */
    fun execute(appletType: String): Scp03Executors.Scp03Sender? {
        if (ConfigUtil.helper.isDebugMode) {
            val kmac = ByteUtils.hexToBytes("505152434445464748494A4B4C4D4E4F")
            val kenc = ByteUtils.hexToBytes("505152434445464748494A4B4C4D4E4F")
            val krmac = ByteUtils.hexToBytes("505152434445464748494A4B4C4D4E4F")
            val keySetVersion = 48
            // debug use
            return Scp03Executor.Scp03SenderExecutor(kenc, kmac, krmac, keySetVersion)
        }

        // has save scp key
        val tmpScpKey = executeHasSaveScp(appletType)
        /**
         * Stored keys skip the network, the key exchange and the save step.
         */
        if (tmpScpKey != null) {
            return tmpScpKey
        }

        Logger2.info(TAG, "Start retrieve keys from cloud")
        if(!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.debug(TAG, "netWork is disconnected")
            return null
        }

        // wait for cplc
        for(i in 0..2) {
            // Sleeps 500 ms at i = 0 and at i = 1 while CPLC is empty, and always breaks at i = 2.
            // The wait is at most about one second, and the request still goes out if CPLC stays
            // empty.
            if(ConfigUtil.helper.cplc.isEmpty() && i < 2) {
                Thread.sleep(500L)
            } else {
                break
            }
        }

        // generate eckey
        val ecSerectkey = EcdhHelper.randomBytes(32)
        /**
         * Only the x and y coordinates leave the device. The random scalar stays local so the
         * reply can be decrypted below.
         */
        val ecKeyPair = EcdhHelper.derivePublicPoint(ecSerectkey)
        val pkx = ByteUtils.toHex(ecKeyPair?.x)
        val pky = ByteUtils.toHex(ecKeyPair?.y)

        // query ssd key
        var postRet: String
        /**
         * Only "torderen" adds the fixed aid field. Every other type, "ccc" included, sends cplc and
         * the device point only.
         */
        if (appletType == "torderen") {
            val map3 = hashMapOf("cplc" to ByteUtils.toHex(ConfigUtil.helper.cplc),
                "pkxDevice" to pkx, "pkyDevice" to pky,
                "aid" to "F00000004943434F41444B412021")
            Logger2.debug(TAG, "POST REQUEST = $map3")
            postRet = post(Gson().toJson(map3))
        } else {
            val map2 = hashMapOf("cplc" to ByteUtils.toHex(ConfigUtil.helper.cplc),
                "pkxDevice" to pkx, "pkyDevice" to pky)
            Logger2.debug(TAG, "POST REQUEST = $map2")
            postRet = post(Gson().toJson(map2))
        }
        Logger2.debug(TAG, "POST RESULT = $postRet")

        /**
         * An empty string from post is treated as a failed request.
         */
        if (postRet.isEmpty()) {
            Logger2.error(TAG, "POST failed, return")
            return null
        }

        val resultSsd: CommandResultSsd?
        try {
            resultSsd = Gson().fromJson(postRet, CommandResultSsd::class.java)
        } catch (e: JsonSyntaxException) {
            Logger2.error(TAG, "CommandResultSsd json parsing failure")
            return null
        }

        /**
         * Catches both a null result from Gson and a reply with no data object.
         */
        if (resultSsd?.data == null) {
            Logger2.error(TAG, "ssd key get result null, return")
            return null
        }
        if (resultSsd.data!!.encryptedData == null
            || resultSsd.data!!.iv == null
            || resultSsd.data!!.pkxServer == null
            || resultSsd.data!!.pkyServer == null) {
            Logger2.error(TAG, "ssd key get result, key null, return")
            return null
        }

        // aes128 decode key
        val pkx2 = ByteUtils.hexToBytes(resultSsd.data!!.pkxServer!!)
        val pky2 = ByteUtils.hexToBytes(resultSsd.data!!.pkyServer!!)
        val iv = ByteUtils.hexToBytes(resultSsd.data!!.iv!!)
        val encryptedData = ByteUtils.hexToBytes(resultSsd.data!!.encryptedData!!)
        /**
         * The server's point combined with the local scalar gives the secret the server derived
         * from the device point.
         */
        val dhKey = EcdhHelper.computeSharedSecret(pkx2, pky2, ecSerectkey)
        /**
         * The first 16 bytes of the shared secret become the AES-128 key. A secret shorter than 16
         * bytes makes copyOfRange throw instead of returning null.
         */
        val passwd = dhKey?.copyOfRange(0,16)
        if (passwd == null) {
            Logger2.error(TAG, "dhKey is null, return")
            return null
        }

        val decryptedData = Aes128Cipher.decrypt(passwd, iv, encryptedData, 32)
        if (decryptedData == null) {
            Logger2.error(TAG, "aes128 decode fail, return")
            return null
        } else {
            Logger2.debug(TAG, "aes128 decode success, length = ${decryptedData.size}")
        }
        val ssdPair : SsdKeyPair
        try {
            // The decrypted bytes are read as text with the platform default charset and parsed as
            // JSON.
            ssdPair = Gson().fromJson(String(decryptedData), SsdKeyPair::class.java)
        } catch (e: JsonSyntaxException) {
            Logger2.error(TAG, "SsdKeyPair json parsing failure")
            return null
        }
        /**
         * Only the three keys are checked for emptiness; keySetVersion is not validated.
         */
        if (ssdPair.key1.isEmpty() || ssdPair.key2.isEmpty()
            || ssdPair.key3.isEmpty()) {
            Logger2.error(TAG, "decoded ssd key pair is empty, return")
            return null
        }

        /**
         * torderen keys and all other keys go to separate stores.
         */
        if (appletType == "torderen") {
            // Saves to the store for this type, so the read-back below uses the matching has*Keys
            // check.
            CarKeyConfigureManager.saveTorderenScp03Info(ByteUtils.hexToBytes(ssdPair.key1),
                ByteUtils.hexToBytes(ssdPair.key2),
                ByteUtils.hexToBytes(ssdPair.key3),
                ssdPair.keySetVersion)
        } else {
            CarKeyConfigureManager.saveScp03Info(ByteUtils.hexToBytes(ssdPair.key1),
                ByteUtils.hexToBytes(ssdPair.key2),
                ByteUtils.hexToBytes(ssdPair.key3),
                ssdPair.keySetVersion)
        }
        /**
         * Reads back from storage so both paths build the sender the same way. A type other than
         * "ccc" or "torderen" gets null here even after a successful save.
         */
        return executeHasSaveScp(appletType)
    }

    /**
     * Only "ccc" and "torderen" are recognised. The !! calls rely on the has*Keys checks guaranteeing
     * the getters are non-null.
     */
    private fun executeHasSaveScp(sdType : String): Scp03Executors.Scp03Sender? {
        // The has*Keys check is what makes the !! on each getter hold; with no stored keys the
        // method falls through to null.
        if (sdType == "ccc" && CarKeyConfigureManager.hasScp03Keys()) {
            Logger2.info(TAG, "already get ccc key from clould")
            val kmac = CarKeyConfigureManager.getKmac()!!
            val kenc = CarKeyConfigureManager.getKenc()!!
            val krmac = CarKeyConfigureManager.getKrmac()!!
            val keyVersion = CarKeyConfigureManager.getKeySetVersion()
            // Arguments go in the order kenc, kmac, krmac, which differs from the order the
            // getters are called.
            return Scp03Executor.Scp03SenderExecutor(kenc, kmac, krmac, keyVersion)

        } else if (sdType == "torderen" && CarKeyConfigureManager.hasTorderenScp03Keys()) {
            Logger2.info(TAG, "already get torderen key from clould")
            val kmac = CarKeyConfigureManager.getKmacTorderen()!!
            val kenc = CarKeyConfigureManager.getKencTorderen()!!
            val krmac = CarKeyConfigureManager.getKrmacTorderen()!!
            val keyVersion = CarKeyConfigureManager.getKeySetVersionTorderen()
            return Scp03Executor.Scp03SenderExecutor(kenc, kmac, krmac, keyVersion)
        }
        return null
    }

    /**
     * Relative endpoint path used by the inherited post call for the SSD-key query.
     */
    override fun getUrl(): String {
        return "nfc/car-key/ccc/tsm/v1/query-ssd-key"
    }

    companion object {
        private const val TAG = "GetScp03SenderNetTask"
        private const val DBG = false
    }
}
