/*
 * A function object that returns null for any argument.
 */
package com.elnotro.syriatelpay.ui

object PayItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
