/*
 * Supplies a content-type function that ignores its argument entirely.
 */
package com.elnotro.syriatelpay.ui

// Default content type: every item has none.
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
