/*
 * Holds a list of plan items together with stored total units, total price and count.
 */
package com.elnotro.syriatelpay.core

data class Plan(
    val items: List<PlanItem>,
    val totalUnits: Double,
    val totalPrice: Double,
    val count: Int
)
