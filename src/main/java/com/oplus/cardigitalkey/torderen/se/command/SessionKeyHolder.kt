/*
 * Exposes the three session keys through AidProvider: getAid returns the MAC key, getSelectCommand
 * the response-MAC key and getLogicalChannel the encryption key.
 */
package com.oplus.cardigitalkey.torderen.se.command

import com.oplus.cardigitalkey.torderen.se.AidProvider

class SessionKeyHolder(
    private val kEnc: ByteArray,
    private val kMac: ByteArray,
    private val kRMac: ByteArray
) : AidProvider {
    override fun getAid(): ByteArray {
        return kMac
    }

    override fun getSelectCommand(): ByteArray {
        return kRMac
    }

    override fun getLogicalChannel(): ByteArray {
        return kEnc
    }
}
