/*
 * Turns a per-item content-type function into lookup by list index.
 */
package com.elnotro.syriatelpay.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
