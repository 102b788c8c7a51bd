/*
 * Returns the content type of the operation item at an index; a null or out-of-range index fails.
 */
package com.elnotro.syriatelpay.ui

internal class OpsContentType<T>(
    private val contentType: Function1<T?, Any?>,
    private val items: List<T>
) : Function1<Int?, Any?> {
    override operator fun invoke(index: Int?): Any? {
        return contentType(items.get(index!!))
    }
}
