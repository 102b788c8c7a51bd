/*
 * Ignores the item it is given, so every suggestion shares the same null type.
 */
package com.elnotro.syriatelpay.ui

// Default content type for the suggestion items: none.
internal object SuggestionsNoContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
