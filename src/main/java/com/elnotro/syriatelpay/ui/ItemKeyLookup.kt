/*
 * Turns a per-item key function into lookup by list index.
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package com.elnotro.syriatelpay.ui

internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
