/*
 * Turns an index into a key by passing the index and its item.
 */
package com.elnotro.syriatelpay.ui

internal class HomeItemKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
