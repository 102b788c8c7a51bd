/*
 * Turns a list index into a key by applying the key function to the item there.
 */
package com.elnotro.syriatelpay.ui

internal class ProfilesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) {
    operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
