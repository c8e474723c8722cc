/*
 * Builds proprietary APDU commands for a secure element that create, delete, suspend or activate,
 * list, look up, store and use digital keys. Request data is encoded as TLV objects and TLV
 * responses are decoded. Each exported function builds an Apdu, executes it and passes the final
 * response to checkResponseStatus before reading its data. Multi-part transfers run both ways:
 * incoming data is joined across status 0x6310 (CREATE DK) or SW1 0x61 (GET RESPONSE), and
 * outgoing STORE DK data is split into numbered chunks of at most 239 bytes.
 */
package com.oplus.cardigitalkey.torderen.se.command

import com.oplus.cardigitalkey.dkf.adpu.tlv.TLV
import com.oplus.cardigitalkey.dkf.adpu.tlv.maskByte
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import com.oplus.cardigitalkey.utils.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Sends one CREATE DK request (INS 0xE0) with the caller's P1 and the full request data. Le 0 asks
 * for as much response data as the card returns.
 */
private suspend fun sendApduWithData(p1: Byte, data: ByteArray): ApduResponse {
    val leString = Apdu.newBuilder()
        .setCla(TlvTags.apduClass.proprietary())
        .setIns(0xE0.toByte())
        .setP1P2(p1, 0)
        .setData(data)
        .setLe(0)
        .build()
    return leString.executeCommand()
}

/**
 * 发送 CREATE DK 指令，状态字为 6310 时继续发送 P1=01 读取剩余数据
 */
suspend fun executeCreateDkCommand(
    dkf: ByteArray,
    dkNumber: Int,
    rootPublicKey: ByteArray,
    keyIdentifier: ByteArray,
    dkCertificate: ByteArray?
): ByteArray {
    // dkNumber.toByte() keeps only the low 8 bits, so 300 is sent as 44.
    val dataObject = TLV.createObjectFrom(
        0x89 to TLV.createValue(dkf),
        0x62 to TLV.createValueFromBytes(dkNumber.toByte()),
        0x60 to TLV.createValue(rootPublicKey),
        0x61 to TLV.createValue(keyIdentifier)
    )
    // Tag 0x9C is added only when a certificate is given, so the request is shorter without it.
    if (dkCertificate != null) {
        dataObject[0x9C] = TLV.createValue(dkCertificate)
    }
    val data = dataObject.asByteArray()

    // The first request uses P1=00. While the status is 0x6310, the same data is resent with P1=01
    // and each partial reply is appended. For example, two 6310 replies followed by a final one
    // give three data parts, joined in order. The last reply is status-checked before its data is
    // added.
    var response: ApduResponse = sendApduWithData(0x00.toByte(), data)
    ByteArrayOutputStream().use { output ->
        while (response.statusWord == 0x6310) {
            output.write(response.data)
            response = sendApduWithData(0x01.toByte(), data)
        }
        checkResponseStatus(response)
        output.write(response.data)
        return output.toByteArray()
    }
}

suspend fun executeDeleteDKCommand(dkIdentifier: ByteArray) {
    val leString = Apdu.newBuilder()
        .setCla(TlvTags.apduClass.proprietary())
        .setIns(0xE4.toByte())
        .setP1P2(0x00, 0x00)
        .setData(dkIdentifier)
        .build()
    val response = leString.executeCommand()
    checkResponseStatus(response)
    Logger2.debug("SE", "DELETE DK: " + dkIdentifier.toHexString())
}

/**
 * The only difference between suspend and activate is the INS byte. Both wrap the identifier under
 * tag 0x89.
 */
suspend fun executeEnableDKCommand(dkIdentifier: ByteArray, suspend: Boolean) {
    val apdu = Apdu.newBuilder()
        .setCla(TlvTags.apduClass.proprietary())
        .setIns(if (suspend) 0x8F.toByte() else 0x8E.toByte()) // INS=8F (SUS DK), 8E(ACT DK)
        .setP1P2(0x00, 0x00)
        .setData(TLV.createObjectFrom(0x89 to TLV.createValue(dkIdentifier)).asByteArray())
        .setLe(0)
        .build()
    val response = apdu.executeCommand()
    checkResponseStatus(response)
}

/**
 * P1=00 lists all keys with no data field. P1=02 filters by collaborator, sent under tag 0x5F31.
 * Continuation replies are joined by getAllResponseBytes before parsing.
 */
suspend fun executeListDKCommand(collaboratorId: ByteArray?): List<DigitalKeyInfo> {
    val builder = Apdu.newBuilder()
        .setCla(TlvTags.apduClass.proprietary())
        .setIns(0x80.toByte())
        .setP1P2(if (collaboratorId == null) 0x00.toByte() else 0x02.toByte(), 0x00)
    if (collaboratorId != null) {
        val encodedCollaboratorIds =
            TLV.createObjectFrom(0x5F31 to TLV.createValue(collaboratorId)).asByteArray()
        builder.setData(encodedCollaboratorIds)
    }
    val apdu = builder.setLe(0).build()

    val responseBytes = getAllResponseBytes { apdu.executeCommand() }
    return parseDigitalKeys(responseBytes)
}

/**
 * Uses the same LIST INS with P1=01 and the identifier under 0x89. first() throws
 * NoSuchElementException when the reply is empty or has no 0x6F entries.
 */
suspend fun executeGetDigitalKeyByKeyIdCommand(keyIdentifier: ByteArray): DigitalKeyInfo {
    val encodedKeyIdentifier = TLV.createObjectFrom(0x89 to TLV.createValue(keyIdentifier)).asByteArray()
    val apdu = Apdu.newBuilder()
        .setCla(TlvTags.apduClass.proprietary())
        .setIns(0x80.toByte())
        .setP1P2(0x01, 0x00)
        .setData(encodedKeyIdentifier)
        .setLe(0)
        .build()

    val responseBytes = getAllResponseBytes { apdu.executeCommand() }
    val result = parseDigitalKeys(responseBytes)
    return result.first()
}

/**
 * 在小卡环境下执行STORE DK，数据按 239 字节分块发送，最后一块 P1=80
 */
suspend fun executeStoreDkCommand(
    dkIdentifier: ByteArray,
    dkType: ByteArray,
    vehId: ByteArray,
    collaboratorId: ByteArray,
    keySpec: ByteArray,
    dkStatus: ByteArray,
    notBefore: ByteArray,
    notAfter: ByteArray,
    keyName: ByteArray?,
    oemData: ByteArray?,
    dkSeqCounter: ByteArray?,
    initialOdometer: ByteArray?
) {
    var dataObject = TLV.createObjectFrom(
        0x89 to TLV.createValue(dkIdentifier),
        0x86 to TLV.createValue(dkType),
        0x83 to TLV.createValue(vehId),
        0x5F31 to TLV.createValue(collaboratorId),
        0x82 to TLV.createValue(keySpec),
        0x81 to TLV.createValue(dkStatus),
        0x84 to TLV.createValue(notBefore),
        0x85 to TLV.createValue(notAfter),
    )
    if (keyName != null) {
        dataObject.set(0x58, TLV.createValue(keyName))
    }
    if (oemData != null) {
        dataObject.set(0x7F42, TLV.createValue(oemData))
    }
    if (dkSeqCounter != null) {
        dataObject.set(0x7F46, TLV.createValue(dkSeqCounter))
    }
    if (initialOdometer != null) {
        dataObject.set(0x7F44, TLV.createValue(initialOdometer))
    }
    // The eight required tags always make this array non-empty, and the optional tags 0x58,
    // 0x7F42, 0x7F46 and 0x7F44 are added only when not null.
    val dataByte =dataObject.asByteArray()
    val inputStream = ByteBuffer.wrap(dataByte)
    // P2 carries a chunk counter that starts at 0 and goes up by one for each chunk sent.
    var seq: Byte = 0x00
    do {
        // Each pass reads up to 239 bytes. For 500 bytes, the chunks are 239 (P1 00, P2 0), 239
        // (P1 00, P2 1) and 22 (P1 80, P2 2).
        val length = inputStream.remaining().coerceAtMost(0xEF) // 239
        val block = inputStream.readBytes(length)
        // hasRemaining is checked after the block is read, so only the chunk that empties the
        // buffer is marked P1=80.
        val p1 = if (inputStream.hasRemaining()) 0x00 else 0x80
        val response = sendStoreDkChunk(p1.toByte(), seq++, block)
        // Each chunk's status is checked before the next chunk is sent.
        checkResponseStatus(response)
    } while (inputStream.hasRemaining())
}

/**
 * GET RESPONSE uses the standard class, not the proprietary one, with INS C0 and the caller's Le.
 */
private suspend fun sendGetResponseCommand(le: Byte): ApduResponse {
    val request = Apdu.newBuilder()
        .setCla(TlvTags.apduClass.standard())
        .setIns(0xC0.toByte())
        .setP1P2(0x00, 0x00)
        .setLe(le)
        .build()
    return request.executeCommand()
}

private suspend fun sendStoreDkChunk(p1: Byte, p2: Byte, data: ByteArray): ApduResponse {
    val request = Apdu.newBuilder()
        .setCla(TlvTags.apduClass.proprietary())
        .setIns(0xE3.toByte())
        .setP1P2(p1, p2)
        .setData(data)
        .setLe(0)
        .build()
    return request.executeCommand()
}

/**
 * 执行指令并拼接全部响应数据：状态字 SW1=61 时用 GET RESPONSE 继续读取
 */
suspend fun getAllResponseBytes(block: suspend () -> ApduResponse): ByteArray = withContext(Dispatchers.IO) {
    var response = block()
    ByteArrayOutputStream().use { output ->
        while (response.sw1 == 0x61.toByte()) {
            output.write(response.data)
            // SW2 is read as unsigned and capped at 239. SW2 0x20 requests 32 bytes, and SW2 0xFF
            // (255) requests 239.
            val le = minOf(response.sw2.maskByte(0xFF), 0xEF).toByte()
            response = sendGetResponseCommand(le)
        }
        // Only the final response is status-checked, and its data is appended last.
        checkResponseStatus(response)
        output.write(response.data)
        output.toByteArray()
    }
}

private fun sha256(data: ByteArray): ByteArray {
    return MessageDigest.getInstance("sha-256").digest(data)
}

private fun parseDigitalKeys(result: ByteArray): List<DigitalKeyInfo> {
    // An empty response returns an empty list without TLV parsing.
    if (result.isEmpty()) { return ArrayList<DigitalKeyInfo>() }
    // Each entry under tag 0x6F is one key record. Its tags are mapped by position onto the
    // DigitalKeyInfo constructor.
    val digitalKeys = TLV.parse(result).getAsTLVArray(0x6F)
    Logger2.debug("SE", "parseDigitalKeys size " + digitalKeys.size)
    return digitalKeys.map { node ->
        val digitalKey = node.asTLVObject()
        DigitalKeyInfo(
            digitalKey.getAsByteArray(0x89),
            digitalKey.getAsInt(0x88),
            digitalKey.getAsInt(0x87),
            digitalKey.getAsByteArray(0x83),
            digitalKey.getAsByteArray(0x82),
            digitalKey.getAsByteArray(0x84),
            digitalKey.getAsByteArray(0x85),
            digitalKey.getAsByteArray(0x86),
            digitalKey.getAsByteArray(0x58)
        )
    }
}

/**
 * 调用 RKE 服务并校验请求指令
 */
suspend fun executeRkeCommand(
    dksIdentifier: ByteArray,
    data: ByteArray,
    rke3Data: ByteArray
): RkeResponse {
    // The request carries the key identifier (0x89), the data (0x57) and the rke3 data (0x8A).
    val requestTlv = TLV.createObjectFrom(
        0x89 to TLV.createValue(dksIdentifier),
        0x57 to TLV.createValue(data),
        0x8A to TLV.createValue(rke3Data),
    )
    var request = Apdu.newBuilder()
        .setCla(TlvTags.apduClass.proprietary())
        .setIns(0x86.toByte())
        .setP1P2(0x00, 0x00)
        .setData(requestTlv.asByteArray())
        .setLe(0)
        .build()
    val response = request.executeCommand()
    checkResponseStatus(response)
    // The counter is read from tag 0x9E and the rke3 response from tag 0x9D of the reply.
    val rkeAndRke3Tlv = TLV.parse(response.data)
    val invocationCounter = rkeAndRke3Tlv.getAsByteArray(0x9E)
    val rke3Response = rkeAndRke3Tlv.getAsByteArray(0x9D)
    return RkeResponse(invocationCounter, rke3Response)
}

/**
 * 对待签名数据做 SHA-256 后请求 RKE 签名
 */
suspend fun executeSignCommand(
    dksIdentifier: ByteArray,
    dataToSign: ByteArray
): ByteArray {
    // Only the SHA-256 digest is sent, under tag 0x58. The debug log prints the unhashed input.
    val hashedTransactionData = sha256(dataToSign)
    Logger2.debug("SE", "executeSignCommand: " + dataToSign.toHexString())
    val requestTlv = TLV.createObjectFrom(
        0x89 to TLV.createValue(dksIdentifier),
        0x58 to TLV.createValue(hashedTransactionData)
    )
    val request = Apdu.newBuilder()
        .setCla(TlvTags.apduClass.proprietary())
        .setIns(0x87.toByte())
        .setP1P2(0x00, 0x00)
        .setData(requestTlv.asByteArray())
        .setLe(0)
        .build()
    val response = request.executeCommand()
    checkResponseStatus(response)
    val rkeSignatureTlv = TLV.parse(response.data)
    // The signature comes from tag 0x9E of the reply.
    val rkeSignature = rkeSignatureTlv.getAsByteArray(0x9E)
    return rkeSignature
}
