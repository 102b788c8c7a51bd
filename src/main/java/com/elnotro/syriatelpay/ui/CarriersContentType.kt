/*
 * Gives the content type of the item at a list index; the index must be non-null and within the
 * list.
 */
package com.elnotro.syriatelpay.ui

internal class CarriersContentType<T>(
    private val contentType: Function1<T?, Any?>,
    private val items: List<T>
) : Function1<Int?, Any?> {
    override operator fun invoke(index: Int?): Any? {
        return contentType(items.get(index!!))
    }
}
