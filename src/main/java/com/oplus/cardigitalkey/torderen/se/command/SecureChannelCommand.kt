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

suspend fun secureChannelCommand(sessionKeys: SessionKeys, securityLevel: Byte): EncryptInfo {
    val cardUIResponse = sendIUCommand(sessionKeys.sequence)

    val sAid = cardUIResponse.hostChallenge + cardUIResponse.cardChallenge
    val sEnc = KdfUtil.deriveKeyWithHeader(
        sessionKeys.logicalChannel,
        KdfUtil.ByteConstants.secondValue,
        sAid,
        16
    )
    val sMac = KdfUtil.deriveKeyWithHeader(
        sessionKeys.aid,
        KdfUtil.ByteConstants.thirdValue,
        sAid,
        16
    )
    val sRMac = KdfUtil.deriveKeyWithHeader(
        sessionKeys.aid,
        KdfUtil.ByteConstants.fourthValue,
        sAid,
        16
    )
    val hostCryptoGram = KdfUtil.deriveKeyWithHeader(
        sMac,
        KdfUtil.ByteConstants.firstValue,
        sAid,
        8
    )
    val sessionKeyHolder = SessionKeyHolder(sEnc, sMac, sRMac)
    Logger2.debug(
        "SE",
        "secure channel session keys derived"
    )

    val encryptInfo = EncryptInfo(sessionKeyHolder)
    val transmit = UnencryptedRespondent(encryptInfo)
    transmit.transmit {
        sendExternalAuthenticationCommand(hostCryptoGram, securityLevel)
    }
    return encryptInfo
}

private suspend fun sendExternalAuthenticationCommand(hostCryptoGram: ByteArray, lifecycle: Byte) {
    val p1 = TlvTags.secureMessagingCla()
    val apduCommand = Apdu.newBuilder().cla(p1)
        .ins(0x82.toByte())
        .p1p2(lifecycle, 0)
        .data(hostCryptoGram)
        .build()

    val response = apduCommand.executeCommand()
    if (response.statusWord != 0x9000) {
        throw ApiException(-1, "sendExternalAuthentication error")
    }
}

private suspend fun sendIUCommand(p1: Byte): CardUIResponse {
    val kHostChallenge = ByteArray(8).also { SecureRandom().nextBytes(it) }

    val apdu = Apdu.newBuilder()
        .cla(0x80.toByte())
        .ins(0x50)
        .p1p2(p1, 0)
        .data(kHostChallenge)
        .le(0)
        .build()
    val response = apdu.executeCommand()

    // Extract the cardCryptogram and cardChallenge from the response data.
    if (response.statusWord == 0x9000) {
        val cardChallenge: ByteArray = response.data.copyOfRange(13, 21)
        val cardCryptogram: ByteArray = response.data.copyOfRange(21, 29)
        return CardUIResponse(kHostChallenge, cardChallenge, cardCryptogram)
    }
    throw ApiException(-1, "sendIUCommand error")
}
