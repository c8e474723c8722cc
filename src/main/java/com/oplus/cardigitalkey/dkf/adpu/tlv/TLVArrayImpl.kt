/*
 * Holds nodes in an ArrayList and flattens any added array into its nodes.
 */
package com.oplus.cardigitalkey.dkf.adpu.tlv

class TLVArrayImpl : TLVArray {

    private val values = ArrayList<TLVNode>()

    override fun get(index: Int): TLVNode =
        values[index]

    override val size: Int
        get() = values.size

    /**
     * A bean that is neither an array nor a node fails the cast with ClassCastException. The array
     * itself is returned so calls can be chained.
     */
    override fun add(value: TLVBean): TLVArray {
        if (value is TLVArray) {
            values.addAll(value)
        } else {
            values.add(value as TLVNode)
        }
        return this
    }

    override fun addAll(vararg values: TLVBean): TLVArray =
        values.fold(this as TLVArray) { acc, it -> acc.add(it) }

    override fun iterator(): Iterator<TLVNode> =
        values.iterator()

}
