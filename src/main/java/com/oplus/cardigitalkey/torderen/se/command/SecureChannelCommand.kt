/*
 * Opens a secure channel with the card in two exchanges: a challenge command whose reply carries
 * the card's challenge and cryptogram, then an external-authentication command carrying a host
 * cryptogram. Between the two exchanges, session keys are derived from both challenges and the
 * card's cryptogram is checked. The keys are then packaged in the EncryptInfo returned to the
 * caller.
 */
package com.oplus.cardigitalkey.torderen.se.command

import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.respondent.EncryptInfo
import com.oplus.cardigitalkey.torderen.se.respondent.SessionKeys
import com.oplus.cardigitalkey.torderen.se.respondent.UnencryptedRespondent
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.KdfUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import java.security.SecureRandom

/**
 * Any non-0x9000 status word or cryptogram mismatch throws ApiException, so an EncryptInfo is
 * returned only after both exchanges succeed.
 */
suspend fun secureChannelCommand(sessionKeys: SessionKeys, securityLevel: Byte): EncryptInfo {
    val cardUIResponse = sendIUCommand(sessionKeys.sequence)

    // Derivation context is the 8-byte host challenge followed by the 8-byte card challenge, 16
    // bytes in all; swapping the order would change every derived value.
    val sAid = cardUIResponse.hostChallenge + cardUIResponse.cardChallenge
    // sEnc is keyed by the logical-channel value, while sMac and sRMac are keyed by the AID; each
    // is 16 bytes.
    val sEnc = KdfUtil.deriveKeyWithHeader(
        sessionKeys.getLogicalChannel(),
        KdfUtil.ByteConstants.secondValue,
        sAid,
        16
    )
    val sMac = KdfUtil.deriveKeyWithHeader(
        sessionKeys.getAid(),
        KdfUtil.ByteConstants.thirdValue,
        sAid,
        16
    )
    val sRMac = KdfUtil.deriveKeyWithHeader(
        sessionKeys.getAid(),
        KdfUtil.ByteConstants.fourthValue,
        sAid,
        16
    )
    // The 8-byte host cryptogram is keyed by sMac, so it can only be computed after sMac.
    val hostCryptoGram = KdfUtil.deriveKeyWithHeader(
        sMac,
        KdfUtil.ByteConstants.firstValue,
        sAid,
        8
    )
    // The card is authenticated by its cryptogram (derivation constant 0) before the keys are used.
    if (!cardUIResponse.cardCryptogram.contentEquals(KdfUtil.deriveKeyWithHeader(sMac, 0x00, sAid, 8))) {
        throw ApiException(-1, "card cryptogram mismatch")
    }
    val sessionKeyHolder = SessionKeyHolder(sEnc, sMac, sRMac)
    Logger2.debug(
        "SE",
        "secure channel session keys derived"
    )

    val encryptInfo = EncryptInfo(sessionKeyHolder)
    // The authentication command runs inside withTransmitter with an UnencryptedRespondent
    // wrapping the new EncryptInfo.
    val transmit = UnencryptedRespondent(encryptInfo)
    withTransmitter(transmit) {
        sendExternalAuthenticationCommand(hostCryptoGram, securityLevel)
    }
    return encryptInfo
}

private suspend fun sendExternalAuthenticationCommand(hostCryptoGram: ByteArray, lifecycle: Byte) {
    // P1 carries the requested security level and P2 is zero.
    val p1 = TlvTags.secureMessagingCla()
    val apduCommand = Apdu.newBuilder().setCla(p1)
        .setIns(0x82.toByte())
        .setP1P2(lifecycle, 0)
        .setData(hostCryptoGram)
        .build()

    val response = apduCommand.executeCommand()
    if (response.statusWord != 0x9000) {
        throw ApiException(-1, "sendExternalAuthentication error")
    }
}

private suspend fun sendIUCommand(p1: Byte): CardUIResponse {
    // Fresh random bytes on every call give each handshake a new host challenge.
    val kHostChallenge = ByteArray(8).also { SecureRandom().nextBytes(it) }

    // P1 is the session key sequence passed by the caller; Le 0 asks for the full reply.
    val apdu = Apdu.newBuilder()
        .setCla(0x80.toByte())
        .setIns(0x50)
        .setP1P2(p1, 0)
        .setData(kHostChallenge)
        .setLe(0)
        .build()
    val response = apdu.executeCommand()

    // Extract the cardCryptogram and cardChallenge from the response data.
    if (response.statusWord == 0x9000) {
        // Card challenge is data bytes 13–20 and the cryptogram is bytes 21–28; reply data shorter
        // than 29 bytes makes copyOfRange throw IndexOutOfBoundsException.
        val cardChallenge: ByteArray = response.data.copyOfRange(13, 21)
        val cardCryptogram: ByteArray = response.data.copyOfRange(21, 29)
        return CardUIResponse(kHostChallenge, cardChallenge, cardCryptogram)
    }
    throw ApiException(-1, "sendIUCommand error")
}
