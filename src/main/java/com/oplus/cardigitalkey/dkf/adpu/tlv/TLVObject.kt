/*
 * Maps tags to beans. The Int-keyed overloads turn the number into a tag through TLV.createTag and
 * then delegate to the abstract tag-keyed set, get and contains. Setters convert primitives to
 * bytes first. Typed getters fetch a bean and convert it, throwing TLVException when its kind does
 * not fit.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

import java.nio.charset.Charset

interface TLVObject :
    TLVBean, TLVNode, Iterable<Map.Entry<TLVTag, TLVBean>> {

    // region Set Operation

    operator fun set(index: Int, value: ByteArray): TLVObject =
        set(index, TLV.createValue(value))

    /**
     * Kotlin's toByteArray encodes the string as UTF-8.
     */
    operator fun set(index: Int, value: String): TLVObject =
        set(index, value.toByteArray())

    operator fun set(index: Int, value: TLVBean): TLVObject =
        apply { set(TLV.createTag(index), value) }

    /**
     * Int, Long and Short are stored at full width as 4, 8 and 2 big-endian bytes, so set(0x5A, 1)
     * stores 00 00 00 01.
     */
    operator fun set(index: Int, value: Int): TLVObject =
        set(index, value.toByteArray2())

    operator fun set(index: Int, value: Long): TLVObject =
        set(index, value.toByteArray2())

    operator fun set(index: Int, value: Short): TLVObject =
        set(index, value.toByteArray2())

    operator fun set(tag: TLVTag, value: TLVBean): TLVObject

    /**
     * Masks to unsigned 32 bits first, so -1 with size 6 becomes 00 00 FF FF FF FF, and 5 with
     * size 2 becomes 00 05.
     */
    fun efficient(tag: TLVTag, element: Int, size: Int): TLVObject =
        efficient(tag, element maskByte 0xFFFF_FFFFL, size)

    fun efficient(tag: TLVTag, element: Long, size: Int): TLVObject =
        set(tag, TLV.createNumberValue(element, size))

    // endregion

    // region Get Operation

    fun contains(tag: TLVTag): Boolean

    operator fun get(tag: TLVTag): TLVBean

    /**
     * Stores the tag with a zero-length value.
     */
    fun tag(tag: TLVTag): TLVObject =
        set(tag, TLVValue.empty)

    // endregion

    fun forEach(action: (TLVTag, TLVBean) -> Unit)


    // region Get Operation 2

    operator fun get(index: Int): TLVBean =
        get(TLV.createTag(index))

    /**
     * Index 0 makes createTag throw TLVException instead of returning false.
     */
    operator fun contains(index: Int): Boolean =
        contains(TLV.createTag(index))

    fun tag(index: Int): TLVObject =
        tag(TLV.createTag(index))

    fun efficient(index: Int, element: Int, size: Int): TLVObject =
        efficient(TLV.createTag(index), element, size)

    fun efficient(index: Int, element: Long, size: Int): TLVObject =
        efficient(TLV.createTag(index), element, size)

    fun getAsByteArray(name: Int): ByteArray =
        when (val value = get(name)) {
            is TLVNode -> value.asByteArray()
            else -> throw TLVException("${value::class.simpleName} Converting to is not supported ByteArray")
        }

    fun getAsString(name: Int, charset: Charset): String =
        when (val value = get(name)) {
            is TLVValue -> value.asString(charset)
            else -> throw TLVException("${value::class.simpleName} Converting to is not supported Short")
        }

    /**
     * A single stored bean is wrapped in a one-element array, so callers can iterate whether the
     * tag held one node or several.
     */
    fun getAsTLVArray(name: Int): TLVArray =
        when (val value = get(name)) {
            is TLVArray -> value
            else -> TLV.createArray(value)
        }

    /**
     * A stored TLVObject comes back as is through the override below, while other nodes have their
     * bytes parsed.
     */
    fun getAsTLVObject(name: Int): TLVObject =
        when (val obj = get(name)) {
            is TLVNode -> obj.asTLVObject()
            else -> throw TLVException("${obj::class.simpleName} Converting to is not supported TLVObject")
        }

    fun getAsTLVValue(name: Int): TLVValue =
        when (val obj = get(name)) {
            is TLVNode -> obj.asTLVValue()
            else -> throw TLVException("${obj::class.simpleName} Converting to is not supported TLVValue ")
        }

    /**
     * Unlike getAsByteArray, which accepts any node, these getters require a TLVValue.
     */
    fun getAsShort(name: Int): Short =
        when (val value = get(name)) {
            is TLVValue -> value.asShort()
            else -> throw TLVException("${value::class.simpleName} Converting to is not supported Short")
        }

    fun getAsInt(name: Int): Int =
        when (val value = get(name)) {
            is TLVValue -> value.asInt()
            else -> throw TLVException("${value::class.simpleName} Converting to is not supported Int")
        }

    fun getAsLong(name: Int): Long =
        when (val value = get(name)) {
            is TLVValue -> value.asLong()
            else -> throw TLVException("${value::class.simpleName} Converting to is not supported Long")
        }

    // endregion

    override fun asTLVObject(): TLVObject =
        this

}
