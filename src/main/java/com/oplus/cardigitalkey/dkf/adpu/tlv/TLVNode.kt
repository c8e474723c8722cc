/*
 * Any bean with a byte form; the conversions reparse or rewrap those bytes, so an empty array
 * becomes TLVValue.empty.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

interface TLVNode : TLVBean {

    fun asByteArray(): ByteArray

    fun asByteBuffer(): ByteBuffer =
        ByteBuffer.wrap(asByteArray())

    fun asTLVObject(): TLVObject =
        TLV.parse(asByteArray())

    fun asTLVValue(): TLVValue =
        TLV.createValue(asByteArray())

    fun writeTLVElement(outputStream: ByteArrayOutputStream, tag: TLVTag)

}
