/*
 * Singleton key function whose Nothing? return type admits only null.
 */
package com.elnotro.syriatelpay.ui

/**
 * Returns null for every item.
 */
object PayScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
