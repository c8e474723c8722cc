/*
 * Unchecked error thrown for malformed tags, unsupported number types and failed conversions.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

class TLVException(
    message: String = ""
) : RuntimeException(message)
