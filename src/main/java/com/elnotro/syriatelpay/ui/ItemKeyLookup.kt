/*
 * Turns a per-item key function into lookup by list index.
 */
package com.elnotro.syriatelpay.ui

private class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
