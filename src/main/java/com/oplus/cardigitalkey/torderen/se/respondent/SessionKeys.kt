/*
 * Adapts three session keys to AidProvider. getAid returns kMac, getSelectCommand returns kRMac
 * and getLogicalChannel returns kEnc, and EncryptedRespondent picks its keys through these
 * getters.
 */
package com.oplus.cardigitalkey.torderen.se.respondent

import com.oplus.cardigitalkey.torderen.se.AidProvider

class SessionKeys(
    private val kEnc: ByteArray,
    private val kMac: ByteArray,
    private val kRMac: ByteArray,
    val sequence: Byte,
) : AidProvider {
    override fun getAid(): ByteArray = kMac

    override fun getSelectCommand(): ByteArray = kRMac

    override fun getLogicalChannel(): ByteArray = kEnc
}
