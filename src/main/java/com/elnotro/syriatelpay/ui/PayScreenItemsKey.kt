/*
 * Adapts a per-item key function into a per-index lookup over the captured list.
 */
package com.elnotro.syriatelpay.ui

/**
 * Resolves the key of the item at an index: captures the `items` list and the
 * `key` function, then returns `key(items[index])`.
 */
class PayScreenItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
