/*
 * Maps a list index to the content type of the item at that position; the index must be non-null
 * and in range.
 */
package com.elnotro.syriatelpay.ui

internal class SuggestionsContentType<T>(
    private val contentType: Function1<T?, Any?>,
    private val items: List<T>
) : Function1<Int?, Any?> {
    override operator fun invoke(index: Int?): Any? {
        return contentType(items.get(index!!))
    }
}
