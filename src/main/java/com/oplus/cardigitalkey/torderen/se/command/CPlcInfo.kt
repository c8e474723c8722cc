/*
 * Holds a raw CPLC byte array with a chipset type and compares instances by array content, not by
 * reference, so two holders built from equal bytes and the same chipset are equal, hash alike and
 * print the same hex text.
 */
package com.oplus.cardigitalkey.torderen.se.command

import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.utils.ConfigUtil

class CPlcInfo(private val cPlc: ByteArray, private val chipset: ConfigUtil.CHIPSET_TYPE){
    companion object{
        /**
         * Compares the given text case-insensitively against four fixed hex strings and returns
         * true only on an exact match with one of them.
         */
        fun isKnownCPlc(cPlc: String): Boolean{
            return cPlc.equals("564338", true) || cPlc.equals("365233", true)
                    || cPlc.equals("384256", true) || cPlc.equals("34324A", true)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (null == other || javaClass != other.javaClass) return false

        other as CPlcInfo

        if (!cPlc.contentEquals(other.cPlc)) return false
        if (chipset != other.chipset) return false

        return true
    }

    override fun hashCode(): Int {
        return 31 * cPlc.contentHashCode() + chipset.hashCode()
    }

    override fun toString(): String {
        return "CPlcInfo(cPlc=${cPlc.toHexString()}, chipset=$chipset)"
    }
}
