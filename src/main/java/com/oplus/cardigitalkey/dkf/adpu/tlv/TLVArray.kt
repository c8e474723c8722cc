/*
 * Lists TLV nodes in order; plus appends to this same array instead of building a new one.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

interface TLVArray : Iterable<TLVNode>, TLVBean {

    fun get(index: Int): TLVNode

    val size: Int

    fun add(value: TLVBean): TLVArray

    fun addAll(vararg values: TLVBean): TLVArray


    override fun plus(other: TLVBean): TLVArray =
        add(other)

}
