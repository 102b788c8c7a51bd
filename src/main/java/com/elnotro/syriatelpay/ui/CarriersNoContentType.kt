/*
 * Returns null for any carrier item, so none gets its own type.
 */
package com.elnotro.syriatelpay.ui

// Default content type for the carrier items: none.
internal object CarriersNoContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
