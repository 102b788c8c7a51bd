/*
 * Same null-returning content type as NullItemContentType, declared under another name.
 */
package com.elnotro.syriatelpay.ui

// Default content type for lazy list items: every item shares the same (null) type.
private class NullItemContentTypeAlt : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
