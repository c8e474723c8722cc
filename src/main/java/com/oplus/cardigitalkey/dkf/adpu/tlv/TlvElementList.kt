/*
 * Holds an ordered sequence of TlvElement objects together with the sum of their encoded sizes.
 * The list is either built up through add or parsed from a byte range by constructing one
 * TlvElement after another. encode concatenates each element's encoding in list order.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

class TlvElementList {
    var elements: MutableList<TlvElement> = mutableListOf()
        private set
    var totalLength: Int = 0
        private set

    constructor() {

    }


    /**
     * Keeps the given list by reference and sums its element sizes once; later changes made
     * directly to that list are not reflected in totalLength.
     */
    constructor(elements: MutableList<TlvElement>) {
        this.elements = elements
        for (element in elements) {
            this.totalLength += element.totalLength
        }
    }

    constructor(data: ByteArray) : this(data, 0, data.size)

    /**
     * Each parsed element's totalLength moves the offset to the next element. An empty range
     * yields an empty list, and an element that runs past end throws.
     */
    constructor(data: ByteArray, start: Int, end: Int) {
        // 遍历直到end的TLV的列表拼接成TLVList
        while (start + totalLength < end) {
            val tlv = TlvElement(data, start + totalLength)
            if (start.toLong() + totalLength + tlv.totalLength > end) {
                throw ArrayIndexOutOfBoundsException("TLV element exceeds list end $end")
            }
            this.elements.add(tlv)
            totalLength += tlv.totalLength
        }
    }

    /**
     * A null element is ignored, and the list is returned for chaining.
     */
    fun add(element: TlvElement?): TlvElementList {
        if (element == null) return this

        this.elements.add(element)
        this.totalLength += element.totalLength
        return this
    }

    fun getSize(): Int {
        return totalLength
    }

    fun getElementList(): MutableList<TlvElement> {
        return elements
    }

    /**
     * Returns the first top-level element whose tag matches by content; nested children are not
     * searched.
     */
    fun findByTag(tag: ByteArray): TlvElement? {
        for (element in elements) {
            if (element.tagBytes.contentEquals(tag)) {
                return element
            }
        }
        return null
    }

    fun encode(): ByteArray {
        var encodedData = ByteArray(0)

        for (tlv in elements) {
            encodedData += tlv.encode()
        }

        return encodedData
    }

    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("{")
        for(data in elements) {
            stringBuilder.append(data.toString())
            stringBuilder.append(", ")
        }
        stringBuilder.append("}")

        return stringBuilder.toString()
    }
}
