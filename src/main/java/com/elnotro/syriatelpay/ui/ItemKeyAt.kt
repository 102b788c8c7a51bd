/*
 * Turns a per-item key function into an index lookup; an out-of-range index throws.
 */
package com.elnotro.syriatelpay.ui

private class ItemKeyAt(
    val key: (Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
