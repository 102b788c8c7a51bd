/*
 * Immutable key and value record with an optional subject and raw text, both defaulting to empty.
 */
package com.elnotro.syriatelpay.core

data class UserFact(
    val key: String,
    val value: String,
    val subject: String = "",
    val raw: String = ""
)
