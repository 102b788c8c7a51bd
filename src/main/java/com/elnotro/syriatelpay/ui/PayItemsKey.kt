/*
 * Adapts an item-based key function to take a list index.
 */
package com.elnotro.syriatelpay.ui

class PayItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
