/*
 * Resolves a list index to the key of that operation item; a null index throws.
 */
package com.elnotro.syriatelpay.ui

internal class OpsKey<T>(
    private val key: Function1<T?, Any>,
    private val items: List<T>
) : Function1<Int?, Any?> {
    override operator fun invoke(index: Int?): Any? {
        return key(items.get(index!!))
    }
}
