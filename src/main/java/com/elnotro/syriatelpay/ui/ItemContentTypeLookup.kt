/*
 * Turns a per-item content-type function into lookup by list index.
 * Turns a per-item content-type function into a lookup by index over a fixed list. The result may
 * be null.
 */
package com.elnotro.syriatelpay.ui

internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
