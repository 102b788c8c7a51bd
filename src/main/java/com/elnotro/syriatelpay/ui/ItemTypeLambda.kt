/*
 * Maps a list index to its item's content type by applying contentType to items[index].
 */
package com.elnotro.syriatelpay.ui

import kotlin.jvm.functions.Function1

internal class ItemTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
