/*
 * Derives a 16-byte encryption key and a 16-byte MAC key from an ECDH agreement on the P-256
 * curve, then encrypts a payload through AesUtils. encrypt derives the keys again on every call,
 * passing the local and then the remote public key as sender and receiver.
 */
package com.oplus.cardigitalkey.utils

import org.bouncycastle.math.ec.custom.sec.SecP256R1Curve
import app.carkey.crypto.CertificateHelper
import javax.crypto.KeyAgreement

class EcdhKeyExchange(
    private val localPrivateKey: ByteArray,
    private val localPublicKey: ByteArray,
    private val remotePublicKey: ByteArray
) {
    /**
     * A four-byte counter with value 1, placed between the shared secret and the public keys in
     * the hash input.
     */
    private val counterBytes = ByteUtils.hexToBytes("00000001")
    private var sharedSecret: ByteArray = byteArrayOf()
    private var encryptionKey: ByteArray = byteArrayOf()
    private var macKey: ByteArray = byteArrayOf()

    fun deriveKeys(senderPK: ByteArray, receiverPK: ByteArray) {
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        val curve = SecP256R1Curve()

        // 使用 localPrivateKey
        val privateKey = CertificateHelper.decodeEcPrivateKey(localPrivateKey)
        keyAgreement.init(privateKey)

        // 使用 remotePublicKey
        val remotePoint = curve.decodePoint(remotePublicKey)
        val publicKey = CertificateHelper.buildEcPublicKey(remotePoint)

        keyAgreement.doPhase(publicKey, true)
        sharedSecret = keyAgreement.generateSecret()

        val concatPK = senderPK + receiverPK
        // The hash input is secret, counter, senderPK, receiverPK in that order. Swapping the two
        // keys yields different session keys, so both sides must use the same order.
        val keyingMaterialBeforeHash = sharedSecret + counterBytes + concatPK
        val keyingMaterial = HashUtil.digest(keyingMaterialBeforeHash)
        // Needs a digest of at least 32 bytes, or copyOfRange throws. Bytes 0–15 become the
        // encryption key and bytes 16–31 the MAC key.
        encryptionKey = keyingMaterial.copyOfRange(0, 16)
        macKey = keyingMaterial.copyOfRange(16, 32)
    }

    fun encrypt(payload: ByteArray): ByteArray {
        deriveKeys(localPublicKey, remotePublicKey)
        val encResult = AesUtils.encryptPayload(payload, encryptionKey, macKey)
        println("enc result = ${ByteUtils.toHex(encResult)}")
        return encResult
    }
}
