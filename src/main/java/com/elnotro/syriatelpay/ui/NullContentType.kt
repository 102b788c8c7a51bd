/*
 * Supplies a content-type function that ignores its argument entirely.
 * Gives every item a null content type, whatever the item is.
 */
package com.elnotro.syriatelpay.ui

// Default content type: every item has none.
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
