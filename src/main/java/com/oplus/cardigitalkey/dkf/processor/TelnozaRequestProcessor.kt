/*
 * Parses the TELNOZA2+ request APDU and answers it with this side's point for the exchange.
 * process first checks the APDU case and the 80 30 00 00 header through matchesCommand, then walks
 * the top-level TLVs. The two version TLVs go into a TelnozaTwoPlusData holder, the scrypt
 * parameters and salt from the nested 7F50 list go into locals, and the name goes onto the
 * endpoint. After the loop, isValidScryptParameters checks N, r and p. The endpoint's pairing
 * password and both versions then build the encryptor, which stays on the endpoint for the verify
 * step, and any rejected element returns an error response at once.
 */
package com.oplus.cardigitalkey.dkf.processor

import android.annotation.SuppressLint
import app.report.DigitalKeyStatistics
import apdu.Apdu
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.StatusCodes
import telnoza.TelnozaTwoEncryptor
import java.nio.ByteBuffer

/**
 * Handles the TELNOZA2+ request command. It checks the header, reads the version, scrypt and name
 * TLVs, builds the encryptor that the verify step reuses, and answers with tag 0x50 plus 90 00.
 */
@SuppressLint("SuspiciousIndentation")
class TelnozaRequestProcessor(ins: Int) : ApduProcessor(ins) {

    /**
     * Tags are compared as raw tag bytes. The one-byte tags are matched as a single byte and
     * 0x7F50 as the two bytes 7F 50. C0 to C3 are looked for only inside the 7F50 child list.
     */
    companion object {
        private const val TAG = "TelnozaReqProcessor"
        private const val TAG_TELNOZA_TWO_VERSION = 0x5B
        private const val TAG_DKA_VERSION = 0x5C
        private const val TAG_SCRIPT_CONFIG = 0x7F50
        private const val TAG_SCRIPT_CONFIG_NSCRIPT = 0xC1
        private const val TAG_SCRIPT_CONFIG_SIZE = 0xC2
        private const val TAG_SCRIPT_CONFIG_PARALLELIZATION = 0xC3
        private const val TAG_SCRIPT_CONFIG_SALT = 0xC0
        private const val TAG_ECC_RESULT = 0x50
        private const val TAG_FRIENDLY_NAME = 0xD6
    }

    /**
     * Returns either a success body built from the encryptor's point or an error response. Every
     * error path first records a post-init code in DigitalKeyStatistics.
     */
    override fun process(endPoint: CarKeyEndpoint, data: ByteArray): ApduResponse {
        Logger2.debug(TAG, "processCommand");
        DigitalKeyStatistics.setStage("COMMAND_TELNOZA2_PLUS_REQUEST");

        val command = Apdu(data);
        if (!command.isValidCase()) {
            Logger2.error(
                TAG,
                "command length not right, Lc= " + command.lc + ", size =" + command.payload.size
            );
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_LENGTH_WRONG")
            return buildDefaultResponse(
                endPoint,
                "telnozaRequest",
                ApduResponses.wrongLength()
            )
        }

        if (!matchesCommand(command)) {
            Logger2.error(TAG, "cmd not match")
            DigitalKeyStatistics.setPostInitCode("CODE_COMMAND_NOT_MATCH")
            return buildDefaultResponse(
                endPoint,
                "telnozaRequest",
                ApduResponses.invalidData()
            )
        }
        // The payload is decoded once into a TLV tree, and the children of constructed tags such
        // as 7F50 appear as childList.
        val tlvList = TlvElementList(command.payload!!)
        Logger2.debug(TAG, "TelnozaReq tlv decode success, tlv = $tlvList")
        var salt = byteArrayOf()
        // Shadows the data parameter, so from here on data is this version holder and the raw
        // command bytes are reached only through command.
        val data = CarKeyEndpoint.TelnozaTwoPlusData(null, null)
        // The scrypt inputs start at 0, so if 7F50 or any of C1, C2 or C3 is missing,
        // isValidScryptParameters rejects the request because N = 0 fails N > 1.
        var nScript = 0
        var size = 0
        var parallelization = 0

        // forEach is inline, so each return inside it leaves process directly. The first bad
        // element ends parsing, but endpoint fields that earlier elements already wrote (DKA
        // versions, vehicleBrandId) stay set. A repeated tag is checked again, and its later value
        // replaces the earlier one.
        tlvList.getElementList().forEach {
            // An element must carry either a primitive value or a child list. Which of the two a
            // tag needs is checked in that tag's own branch.
            if (it.value == null && it.childList == null) {
                Logger2.error(TAG, "element no value and no sublist")
                DigitalKeyStatistics.setPostInitCode("CODE_PAYLOAD_NULL_OR_NOT_DKF_AID")
                return buildDefaultResponse(
                    endPoint,
                    "telnozaRequest",
                    ApduResponses.invalidData()
                )
            } else if (it.tagBytes.contentEquals(byteArrayOf(TAG_TELNOZA_TWO_VERSION.toByte()))) {
                // A result of -1 is treated as an unsupported TELNOZA2+ version.
                if (StatusCodes.parseSingleCode(it.value!!).toInt() == -1) {
                    DigitalKeyStatistics.setPostInitCode("CODE_TELNOZA_TWO_VERSION_WRONG")
                    return buildDefaultResponse(
                        endPoint,
                        "telnozaRequest",
                        ApduResponses.invalidData()
                    )
                } else {
                    // encode() keeps the whole TLV (tag, length and value), not just the value,
                    // and that full TLV is what the encryptor later receives.
                    data.telnozaVersionArray = it.encode()
                    Logger2.debug(TAG, "store telnoza two version")
                }
            } else if (it.tagBytes.contentEquals(byteArrayOf(TAG_DKA_VERSION.toByte()))) {
                // The value must parse into at least one code, and a null or empty result rejects
                // the request.
                if (StatusCodes.parseCodes(it.value!!).isNullOrEmpty()) {
                    DigitalKeyStatistics.setPostInitCode("CODE_DKA_VERSION_WRONG")
                    return buildDefaultResponse(
                        endPoint,
                        "telnozaRequest",
                        ApduResponses.invalidData()
                    )
                } else {
                    data.dkaProtocolVersionArray = it.encode()
                    // Unlike the encryptor input, the endpoint keeps only the raw value bytes.
                    endPoint.mDkaProtocolVersions = it.value!!
                    Logger2.debug(TAG, "store dka version")
                }
            } else if (it.tagBytes.contentEquals(
                    byteArrayOf(
                        (TAG_SCRIPT_CONFIG shr 8).toByte(),
                        TAG_SCRIPT_CONFIG.toByte()
                    )
                )
            ) {
                // 7F50 is accepted only as a constructed element, so a primitive value under this
                // tag is rejected.
                if (it.childList == null) {
                    Logger2.error(TAG, "element sublist is null for 7F50 tag")
                    DigitalKeyStatistics.setPostInitCode("CODE_SCRIPT_CONFIG_WRONG")
                    return buildDefaultResponse(
                        endPoint,
                        "telnozaRequest",
                        ApduResponses.invalidData()
                    )
                } else {
                    // The inner it shadows the outer element. Each child must have a value and one
                    // of the tags C0 to C3, or the whole request fails.
                    it.childList!!.getElementList().forEach {
                        if (it.value == null) {
                            Logger2.error(TAG, "element null in 7F50 tag sublist")
                            DigitalKeyStatistics.setPostInitCode("CODE_SCRIPT_CONFIG_WRONG")
                            return buildDefaultResponse(
                                endPoint,
                                "telnozaRequest",
                                ApduResponses.invalidData()
                            )
                        } else {
                            if (it.tagBytes.contentEquals(byteArrayOf(TAG_SCRIPT_CONFIG_SALT.toByte()))) {
                                // clone() copies the bytes, so the salt does not share the array
                                // held by the TLV tree.
                                salt = it.value!!.clone()
                                Logger2.debug(TAG, "store salt")
                            } else if (it.tagBytes.contentEquals(
                                    byteArrayOf(
                                        TAG_SCRIPT_CONFIG_NSCRIPT.toByte()
                                    )
                                )
                            ) {
                                if (it.value!!.size != 4) {
                                    Logger2.error(
                                        TAG,
                                        "nscript length wrong" + it.value!!.size
                                    )
                                    DigitalKeyStatistics.setPostInitCode("CODE_N_SCRIPT_WRONG")
                                    return buildDefaultResponse(
                                        endPoint,
                                        "telnozaRequest",
                                        ApduResponses.wrongLength()
                                    )
                                } else {
                                    // ByteBuffer reads big-endian by default, so 00 00 40 00 gives
                                    // nScript = 16384. A set top bit yields a negative int, which
                                    // the later validation rejects.
                                    nScript = ByteBuffer.wrap(it.value!!.clone()).int
                                    Logger2.debug(TAG, "store nscript")
                                }
                            } else if (it.tagBytes.contentEquals(
                                    byteArrayOf(
                                        TAG_SCRIPT_CONFIG_SIZE.toByte()
                                    )
                                )
                            ) {
                                if (it.value!!.size != 2) {
                                    Logger2.error(
                                        TAG,
                                        "block size length wrong" + it.value!!.size
                                    )
                                    DigitalKeyStatistics.setPostInitCode("CODE_BLOCK_SIZE_WRONG")
                                    return buildDefaultResponse(
                                        endPoint,
                                        "telnozaRequest",
                                        ApduResponses.wrongLength()
                                    )
                                } else {
                                    val byteArray = it.value!!.clone()
                                    // The infix shl and or share one precedence and run left to
                                    // right, so this is (b0 shl 8) or b1 on unsigned bytes. For
                                    // example, 00 08 gives 8 and 01 00 gives 256.
                                    size = byteArray[0].toUByte()
                                        .toInt() shl 8 or (byteArray[1].toUByte().toInt())
                                    Logger2.debug(TAG, "store block size")
                                }
                            } else if (it.tagBytes.contentEquals(
                                    byteArrayOf(
                                        TAG_SCRIPT_CONFIG_PARALLELIZATION.toByte()
                                    )
                                )
                            ) {
                                if (it.value!!.size != 2) {
                                    Logger2.error(
                                        TAG,
                                        "parallezation param length wrong" + it.value!!.size
                                    )
                                    DigitalKeyStatistics.setPostInitCode("CODE_PARALLELIZATION_WRONG")
                                    return buildDefaultResponse(
                                        endPoint,
                                        "telnozaRequest",
                                        ApduResponses.wrongLength()
                                    )
                                } else {
                                    val byteArray = it.value!!.clone()
                                    // Uses the same big-endian two-byte decoding as the block
                                    // size, with a range of 0 to 65535; for example, 00 01 gives
                                    // 1.
                                    parallelization = byteArray[0].toUByte()
                                        .toInt() shl 8 or (byteArray[1].toUByte().toInt())
                                    Logger2.debug(TAG, "store parallezation param")
                                }
                            } else {
                                Logger2.error(TAG, "element wrong tag in 7F50 tag sublist")
                                DigitalKeyStatistics.setPostInitCode("CODE_UNKNOWN_TAG_PRESENT")
                                return buildDefaultResponse(
                                    endPoint,
                                    "telnozaRequest",
                                    ApduResponses.invalidData()
                                )
                            }
                        }
                    }
                }
            } else if (it.tagBytes.contentEquals(
                    byteArrayOf(
                        TAG_FRIENDLY_NAME.toByte()
                    )
                )
            ) {
                // Decoded as UTF-8 and written to the endpoint straight away, before the remaining
                // elements are checked.
                endPoint.vehicleBrandId = ByteUtils.bytesToUtf8String(it.value)
                Logger2.debug(TAG, "store vehicle oem value")
            } else {
                // Any top-level tag other than 5B, 5C, 7F50 and D6 rejects the request.
                Logger2.error(TAG, "element wrong tag")
                DigitalKeyStatistics.setPostInitCode("CODE_UNKNOWN_TAG_PRESENT")
                return buildDefaultResponse(
                    endPoint,
                    "telnozaRequest",
                    ApduResponses.invalidData()
                )
            }
        }
        // Checked only after the loop, because C1, C2 and C3 can come in any order inside 7F50.
        if (!isValidScryptParameters(nScript, size, parallelization)) {
            Logger2.error(TAG, "script config parameters invalid")
            DigitalKeyStatistics.setPostInitCode("CODE_SCRIPT_CONFIG_WRONG")
            return buildDefaultResponse(
                endPoint,
                "telnozaRequest",
                ApduResponses.invalidData()
            )
        }
        val pairingPwdStr = endPoint.pairingPassword
        val telnozaVersionArray = data.telnozaVersionArray
        val dkaProtocolVersionArray = data.dkaProtocolVersionArray
        // Both version TLVs are required, and the pairing password must already be set on the
        // endpoint. The friendly name and the salt are not required here.
        if (pairingPwdStr == null || telnozaVersionArray == null || dkaProtocolVersionArray == null) {
            DigitalKeyStatistics.setPostInitCode("CODE_PWD_OR_FRIENDLY_NAME_MISSED")
            return ApduResponse(ApduResponses.invalidData(), 3)
        } else {
            // The password is passed as its UTF-8 bytes, and nScript, size and parallelization go
            // in as the scrypt N, r and p validated above.
            val encryptor = TelnozaTwoEncryptor.DefaultTelnozaTwoEncryptor(
                pairingPwdStr.toByteArray(Charsets.UTF_8),
                salt,
                nScript,
                size,
                parallelization,
                telnozaVersionArray,
                dkaProtocolVersionArray
            );
            // The encryptor is kept on the endpoint because TelnozaVerifyProcessor continues the
            // exchange with this same encryptor and fails when it is missing.
            endPoint.telnozaTwoEncryptor = encryptor;

            // These three calls run in this order before getPointX is read. The verify step later
            // continues from the state they leave in the encryptor.
            encryptor.deriveScryptValues()
            encryptor.logW0AndW1()
            encryptor.initialize()

            // Shadows the version holder named data; this data is the response body.
            var data = byteArrayOf()
            encryptor.getPointX().getEncoded(false)
            // TLV with the encoded point, followed by status word 90 00
            data += TlvElement(
                byteArrayOf(TAG_ECC_RESULT.toByte()),
                encryptor.getPointX().getEncoded(false)
            ).encode() + byteArrayOf(0x90.toByte(), 0x00)
            Logger2.debug(TAG, "Telnoza2+ Request generate response succeed, change state")
            return ApduResponse(
                data,
                0
            )
        }
    }

    // Scrypt parameter rules of RFC 7914, with the working memory (128 * r * N) addressable by one array
    private fun isValidScryptParameters(n: Int, r: Int, p: Int): Boolean {
        // N must be a power of two above 1. n and (n - 1) clears the lowest set bit, so 16384
        // passes while 1000 fails (1000 and 999 = 992).
        if (n <= 1 || (n and (n - 1)) != 0 || r <= 0 || p <= 0) return false
        // Only r = 1 makes 16 * r < 31. In that case N must be below 2^16, so 32768 is the largest
        // power of two allowed. For r ≥ 2 the bound exceeds any Int, so this test is skipped.
        if (16 * r < 31 && n.toLong() >= (1L shl (16 * r))) return false
        // r * p is computed in Long, so large inputs cannot overflow before the comparison with
        // 2^30.
        if (r.toLong() * p >= (1L shl 30)) return false
        // p is capped at (2^32 - 1) * 32 / (128 * r); for r = 8 the cap is 134,217,727.
        if (p.toLong() > (0xFFFFFFFFL * 32L) / (128L * r)) return false
        // Worked case N = 16384, r = 8, p = 1: every earlier test passes, and 128 * 8 * 16384 =
        // 16,777,216 is well within Int.MAX_VALUE, so the parameters are accepted.
        return 128L * r * n <= Int.MAX_VALUE
    }

    // Header bytes: CLA 0x80, INS 0x30, P1 0x00, P2 0x00
    fun matchesCommand(apdu: Apdu) =
        apdu.toByteArray().size in 7..255 && ByteUtils.startsWith(
            apdu.toByteArray(),
            ByteUtils.intsToBytes(0x80, 0x30, 0x00, 0x00)
        )
}
