/*
 * Looks up the carrier item at an index and returns its key; a null or out-of-range index throws.
 */
package com.elnotro.syriatelpay.ui

internal class CarriersKey<T>(
    private val key: Function1<T?, Any>,
    private val items: List<T>
) : Function1<Int?, Any?> {
    override operator fun invoke(index: Int?): Any? {
        return key(items.get(index!!))
    }
}
