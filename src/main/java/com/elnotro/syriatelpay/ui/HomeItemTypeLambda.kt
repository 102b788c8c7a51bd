/*
 * Answers each index with null, yet an index outside the list still throws.
 */
package com.elnotro.syriatelpay.ui

internal class HomeItemTypeLambda(
    private val items: List<Any?>,
): (Int) -> Any? {
    // Reads the item at the index, but every item has a null content type
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
