/*
 * Index-based content-type lookup; unlike the key lookup, its result may be null.
 */
package com.elnotro.syriatelpay.ui

/**
 * Resolves the content type of the item at an index: same shape as
 * [PayScreenItemsKey] but for the content-type function.
 */
class PayScreenItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An out-of-range index throws before contentType is ever called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
