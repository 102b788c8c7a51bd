/*
 * Adapts an item-based content-type function to take a list index.
 */
package com.elnotro.syriatelpay.ui

class PayItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // An index outside items throws.
        return contentType(items[p1])
    }
}
