/*
 * Holds one action as a type string plus optional fields that default to empty, zero or false.
 */
package com.elnotro.syriatelpay.core

data class AppAction(
    val type: String,
    val name: String = "",
    val phone: String = "",
    val newValue: String = "",
    val amount: Double = 0.0,
    val amount2: Double = 0.0,
    val currency: String = "",
    val opIndex: Int = 0,
    val mark: String = "",
    val debt: Boolean = false
)
