/*
 * Reads the secure element's CPLC data with GET DATA, picks a chipset type from it, stores both in
 * ConfigUtil and returns them as CPlcInfo. Any non-success status word raises ApiException via
 * checkResponseStatus before the data is used.
 */
package com.oplus.cardigitalkey.torderen.se.command

import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ClaUtil
import com.oplus.cardigitalkey.utils.ConfigUtil

internal suspend fun executeGetCPlcCommand(): CPlcInfo {
    // GET DATA (INS CA)，P1P2 为 CPLC 标签 9F7F
    val apdu = Apdu.newBuilder()
        .setCla(ClaUtil.claProprietary())
        .setIns(0xCA.toByte())
        .setP1P2(0x9F.toByte(), 0x7F)
        .build()

    val apduResponse = apdu.executeCommand()
    // Throws before the data is sliced, so on failure ConfigUtil keeps its old values.
    checkResponseStatus(apduResponse)

    // 跳过前 3 个字节
    val cplcInfo = apduResponse.data.copyOfRange(3, apduResponse.data.size)

    val icVendor = ByteUtils.toHex(cplcInfo)
    // The hex of all bytes after the skipped three is matched whole and case-insensitively;
    // anything neither listed nor known to isKnownCPlc becomes TMS_THN31S.
    val chipsetType =
        when {
            icVendor.equals("354647", ignoreCase = true) -> ConfigUtil.CHIPSET_TYPE.NXP_SN100
            icVendor.equals("355834", ignoreCase = true) -> ConfigUtil.CHIPSET_TYPE.NXP_SN110
            CPlcInfo.isKnownCPlc(icVendor) -> ConfigUtil.CHIPSET_TYPE.NXP_SN220
            else -> ConfigUtil.CHIPSET_TYPE.TMS_THN31S
        }

    with(ConfigUtil) {
        setCplc(cplcInfo)
        setChipsetType(chipsetType)
    }

    return CPlcInfo(cplcInfo, chipsetType)
}

/**
 * 检查 响应结构
 */
internal fun checkResponseStatus(apduResponse: ApduResponse) {
    if (apduResponse.statusWord != ApduResponse.SUCCESS.statusWord) {
        // Every status mismatch uses code -1.
        throw ApiException(-1, "statusWords code is 0x" + apduResponse.statusWord.toString(16))
    }
}
