/*
 * Holds a tag-keyed map of TLV beans and turns it into a flat sequence of BER-TLV elements. Most
 * interface methods here forward to the default implementations in TLVObject. Only the map-backed
 * ones are written out in full: get, contains, set(TLVTag, TLVBean), iteration, asByteArray and
 * writeTLVElement. Writing a tag that is already present merges the new bean into the old one
 * through plus. asByteArray walks the map and writes each entry. writeTLVElement wraps that output
 * in its own tag and length, which is how objects nest inside other objects.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

class TLVObjectImpl : TLVObject {

    /**
     * mutableMapOf keeps insertion order, so elements are serialized in the order their tags were
     * first set. Lookups depend on the tag's equals and hashCode, which TLVTagImpl bases on the
     * tag's byte content.
     */
    private val values = mutableMapOf<TLVTag, TLVBean>()

    //region TLVObject

    override operator fun plus(bean: TLVBean): TLVArray {
        return super.plus(bean)
    }

    override fun asByteArray(): ByteArray {
        // An object with no entries produces the empty value's bytes, which is a zero-length
        // array.
        if (values.isEmpty()) {
            return TLVValue.empty.asByteArray()
        }
        val stream = ByteArrayOutputStream()
        // A TLVArray writes every element under the same tag, so a tag that was set twice appears
        // twice in the output, each time with its own length. A plain TLVNode is written once. A
        // bean that is neither of these writes nothing.
        values.forEach { (tag, value) ->
            when (value) {
                is TLVArray -> value.forEach {
                    it.writeTLVElement(stream, tag)
                }
                is TLVNode -> value.writeTLVElement(stream, tag)
            }
        }
        return stream.toByteArray()
    }

    override fun asByteBuffer(): ByteBuffer {
        return super.asByteBuffer()
    }

    override fun asTLVObject(): TLVObject {
        return super.asTLVObject()
    }

    override fun asTLVValue(): TLVValue {
        return super.asTLVValue()
    }

    override operator fun get(tag: TLVTag): TLVBean {
        // A missing tag yields the empty value instead of null. Because of this, get alone cannot
        // tell an absent tag from a zero-length value; use contains for that.
        return values[tag] ?: TLVValue.empty
    }

    override operator fun contains(tag: TLVTag): Boolean {
        return values.containsKey(tag)
    }

    override operator fun set(tag: TLVTag, value: TLVBean): TLVObject {
        // If the tag already exists, the old bean's plus combines it with the new one, so set(t,
        // a) followed by set(t, b) stores a + b, a TLVArray. Returning this allows calls to be
        // chained.
        val current = values[tag]
        values[tag] = current?.plus(value) ?: value
        return this
    }

    override fun efficient(tag: Int, value: Long, limit: Int): TLVObject {
        return super.efficient(tag, value, limit)
    }

    override fun efficient(tag: Int, value: Int, limit: Int): TLVObject {
        return super.efficient(tag, value, limit)
    }

    override operator fun set(tag: Int, value: Short): TLVObject {
        return super.set(tag, value)
    }

    override operator fun set(tag: Int, value: String): TLVObject {
        return super.set(tag, value)
    }

    override operator fun set(tag: Int, value: Int): TLVObject {
        return super.set(tag, value)
    }

    override operator fun set(tag: Int, value: ByteArray): TLVObject {
        return super.set(tag, value)
    }

    override operator fun set(tag: Int, value: TLVBean): TLVObject {
        return super.set(tag, value)
    }

    override operator fun set(tag: Int, value: Long): TLVObject {
        return super.set(tag, value)
    }

    override fun tag(tag: Int): TLVObject {
        return super.tag(tag)
    }

    override fun tag(tag: TLVTag): TLVObject {
        return super.tag(tag)
    }

    override fun efficient(tag: TLVTag, value: Int, limit: Int): TLVObject {
        return super.efficient(tag, value, limit)
    }

    override fun efficient(tag: TLVTag, value: Long, limit: Int): TLVObject {
        return super.efficient(tag, value, limit)
    }

    override fun get(tag: Int): TLVBean {
        return super.get(tag)
    }

    override fun contains(tag: Int): Boolean {
        return super.contains(tag)
    }

    override fun getAsInt(tag: Int): Int {
        return super.getAsInt(tag)
    }

    override fun getAsString(tag: Int, charset: Charset): String {
        return super.getAsString(tag, charset)
    }

    override fun getAsTLVValue(tag: Int): TLVValue {
        return super.getAsTLVValue(tag)
    }

    override fun getAsByteArray(tag: Int): ByteArray {
        return super.getAsByteArray(tag)
    }

    override fun getAsLong(tag: Int): Long {
        return super.getAsLong(tag)
    }

    override fun getAsShort(tag: Int): Short {
        return super.getAsShort(tag)
    }

    override fun getAsTLVObject(tag: Int): TLVObject {
        return super.getAsTLVObject(tag)
    }

    override fun getAsTLVArray(tag: Int): TLVArray {
        return super.getAsTLVArray(tag)
    }

    //endregion TLVObject

    //region Iterator

    override fun iterator(): Iterator<Map.Entry<TLVTag, TLVBean>> {
        // Entries come out in insertion order, straight from the live map.
        return values.iterator()
    }

    override fun forEach(block: (TLVTag, TLVBean) -> Unit) {
        values.forEach { key, value ->
            block.invoke(key, value)
        }
    }

    //endregion Iterator

    //region TLVNode

    override fun writeTLVElement(out: ByteArrayOutputStream, tag: TLVTag) {
        // The content is serialized first so that its length is known before the tag is written.
        // For example, children totalling 4 bytes produce the tag, the encoded length 4, and then
        // those 4 bytes.
        val bytes = asByteArray()
        if (bytes.isEmpty()) {
            // An object with no content is written as its tag followed by a zero length, the same
            // output EmptyValue produces.
            TLVValue.empty.writeTLVElement(out, tag)
        } else {
            out.write(tag.asByteArray())
            out.write(TLV.encodeLength(bytes.size))
            out.write(bytes)
        }
    }

    //endregion TLVNode
}
