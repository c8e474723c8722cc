/*
 * Obtains the SCP03 session keys used with the secure element. When server keys are disabled it
 * returns the fixed test keys, and when CarKeyConfigureManager already holds keys it returns
 * those. Otherwise the device makes an ECDH key pair and sends its public point through
 * querySsdKey. It then derives a shared secret with the server's returned point and decrypts the
 * server payload with AES-128. The payload is parsed as JSON into three keys and a key-set
 * version, and session info is saved before returning.
 */
package com.oplus.cardigitalkey.torderen.se

import android.content.Context
import com.google.gson.Gson
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.task.net.GetScp03SenderNetTask
import com.oplus.cardigitalkey.torderen.network.querySsdKey
import com.oplus.cardigitalkey.torderen.se.respondent.SessionKeys
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import app.carkey.crypto.Aes128Cipher
import app.carkey.crypto.EcdhHelper
import util.IntegerUtil

suspend fun getScp03(context: Context): SessionKeys {
    val configHelper = ConfigUtil

    // Fall back to the fixed test keys when server-issued keys are not in use
    if (!configHelper.useServerKeys()) {
        val debugDenc = ByteUtils.hexToBytes("404142434445464748494A4B4C4D4E4F")
        val debugDmac = ByteUtils.hexToBytes("404142434445464748494A4B4C4D4E4F")
        val debugRmac = ByteUtils.hexToBytes("404142434445464748494A4B4C4D4E4F")
        return SessionKeys(debugDenc, debugDmac, debugRmac, 0x30.toByte())
    }

    val carKeyConfigureManager = CarKeyConfigureManager
    // getInstance is called with the application context before the cached-key checks, and its
    // return value is discarded.
    CarKeyConfigureManager.getInstance(context.applicationContext)

    // Check if SCP03 keys are already cached
    val hasScp03Keys = carKeyConfigureManager.hasTorderenScp03Keys()

    if (hasScp03Keys) {
        Logger2.debug("SE", "hasScp03Keys $hasScp03Keys")
        // Each cached key is asserted with !!, so a key that is absent after hasTorderenScp03Keys
        // reports true throws NullPointerException.
        val rMacKey = carKeyConfigureManager.getKencTorderen()!!
        val encKey = carKeyConfigureManager.getKmacTorderen()!!
        val macKey = carKeyConfigureManager.getKrmacTorderen()!!
        val scp03Version = carKeyConfigureManager.getKeySetVersionTorderen().toByte()
        return SessionKeys(rMacKey, encKey, macKey, scp03Version)
    }

    // Generate a random 32-byte private key on the device
    val devicePrivateKeyRand = EcdhHelper.randomBytes(32)

    // Compute the public point coordinates from the private key
    val devicePk = EcdhHelper.derivePublicPoint(devicePrivateKeyRand) ?: throw ApiException(-1, "devicePk is null")
    val pkXHex = ByteUtils.toHex(devicePk.x)
    val pkYHex = ByteUtils.toHex(devicePk.y)

    // Fetch SCP03 keys from the network service
    val clientNumber = configHelper.getCplc()
    // The CPLC value identifies the client, and the device point is sent as hex X and Y strings; a
    // null response aborts with code -1.
    val commandDataSsd = querySsdKey(context, clientNumber, pkXHex, pkYHex)
        ?: throw ApiException(-1, "commandDataSsd is null")
    // Each response field must be present and must decode from hex. The first one that is missing
    // or fails to decode aborts with ApiException code -1, which names that field.
    val serverPkXArray = commandDataSsd.pkxServer ?: throw ApiException(-1, "serverPkX is null")
    val serverPkX = ByteUtils.hexToBytes(serverPkXArray) ?: throw ApiException(-1, "serverPkX is null")
    val serverPkYArray = commandDataSsd.pkyServer ?: throw ApiException(-1, "serverPkY is null")
    val serverPkY = ByteUtils.hexToBytes(serverPkYArray) ?: throw ApiException(-1, "serverPkY is null")
    val ivArray = commandDataSsd.iv ?: throw ApiException(-1, "iv is null")
    val iv = ByteUtils.hexToBytes(ivArray) ?: throw ApiException(-1, "iv is null")
    val encryptedDataArray = commandDataSsd.encryptedData ?: throw ApiException(-1, "encryptedData is null")
    val encryptedData = ByteUtils.hexToBytes(encryptedDataArray) ?: throw ApiException(-1, "encryptedData is null")

    val dhKey = EcdhHelper.computeSharedSecret(
        serverPkX,
        serverPkY,
        devicePrivateKeyRand,
    ) ?: throw ApiException(-1, "dhKey is null")

    // Only the first 16 bytes of the shared secret form the AES-128 key, and copyOfRange throws if
    // the secret is shorter than that.
    val decodedData = Aes128Cipher.decrypt(
        dhKey.copyOfRange(0, 16) ?: throw ApiException(-1, "dhKey is null"),
        iv,
        encryptedData,
        32,
    ) ?: throw ApiException(-1, "decodedData is null")

    val json = String(decodedData, Charsets.UTF_8)
    // The decrypted bytes are read as UTF-8 JSON. key1, key2 and key3 fill the three key slots in
    // that order, and keySetVersion is narrowed to a byte, so 0x130 becomes 0x30.
    val keyPair = Gson().fromJson(
        json,
        GetScp03SenderNetTask.SsdKeyPair::class.java,
    )
    val rMacKey = ByteUtils.hexToBytes(keyPair.key1)
    val encKey = ByteUtils.hexToBytes(keyPair.key2)
    val macKey = ByteUtils.hexToBytes(keyPair.key3)
    val sessionKeys = SessionKeys(
        rMacKey,
        encKey,
        macKey,
        keyPair.keySetVersion.toByte(),
    )

    // Cache the derived SCP03 keys for future sessions
    CarKeyConfigureManager
        .saveTorderenScp03Info(
            sessionKeys.getLogicalChannel(),
            sessionKeys.getAid(),
            sessionKeys.getSelectCommand(),
            IntegerUtil.maskByte(sessionKeys.sequence, 0xFF),
        )

    return sessionKeys
}
