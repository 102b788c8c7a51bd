/*
 * Turns a list index into the key of that item; a null index throws, as does an out-of-range one.
 */
package com.elnotro.syriatelpay.ui

internal class SuggestionsKey<T>(
    private val key: Function1<T?, Any>,
    private val items: List<T>
) : Function1<Int?, Any?> {
    override operator fun invoke(index: Int?): Any? {
        return key(items.get(index!!))
    }
}
