/*
 * One plan entry of units, price and count, compared by value as a data class.
 */
package com.elnotro.syriatelpay.core

data class PlanItem(val units: Double, val price: Double, val count: Int)
