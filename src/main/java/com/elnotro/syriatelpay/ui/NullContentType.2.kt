/*
 * Gives every item a null content type, whatever the item is.
 */
package com.elnotro.syriatelpay.ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
