/*
 * Maps an index to the content type of the item at that index.
 */
package com.elnotro.syriatelpay.ui

private class ItemContentTypeAtSecond(
    val contentType: (Any) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
