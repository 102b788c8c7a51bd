/*
 * Turns a list index into a content type by applying the content-type function to the item there.
 */
package com.elnotro.syriatelpay.ui

internal class ProfilesItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) {
    operator fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
