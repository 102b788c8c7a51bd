/*
 * Turns a per-item content-type function into an index lookup over the list.
 */
package com.elnotro.syriatelpay.ui

private class ItemContentTypeAt(
    val contentType: (Any) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
