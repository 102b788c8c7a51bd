/*
 * Yields null for every operation item passed in, whatever its value.
 */
package com.elnotro.syriatelpay.ui

// Default content type for the operation items: none.
internal object OpsNoContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
