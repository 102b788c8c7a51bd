/*
 * Implements a function type that ignores its argument and always yields null.
 */
package com.elnotro.syriatelpay.ui

// Default content type for lazy list items: every item shares the same (null) type.
private class NullItemContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
