/*
 * Holds fixed request codes for activity results, plus a 16-bit range check.
 */
package com.elnotro.syriatelpay.core

/**
 * أكواد طلبات ActivityResult.
 */
object ActivityCodes {
    const val PERMISSIONS = 1001
    const val CREATE_DOCUMENT = 1002
    const val OPEN_DOCUMENT = 1003
    const val ACTIVITY = 1004

    /**
     * Lists every code defined above, in declaration order.
     */
    val ALL: List<Int> =
        listOf(PERMISSIONS, CREATE_DOCUMENT, OPEN_DOCUMENT, ACTIVITY)

    /** كود الطلب صالح إن كان ضمن 16 بتاً غير سالبة. */
    fun isValid(code: Int): Boolean = code >= 0 && code < 65536
}
