/*
 * Maps an index to the key of the item at that index.
 */
package com.elnotro.syriatelpay.ui

private class ItemKeyAtSecond(
    val key: (Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
