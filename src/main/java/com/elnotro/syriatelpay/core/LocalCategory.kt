/*
 * Immutable record of a carrier's category kind, price and units; buy price defaults to zero when
 * omitted.
 */
package com.elnotro.syriatelpay.core

data class LocalCategory(
    val carrier: String,
    val kind: String,
    val price: Double,
    val units: Double,
    val buyPrice: Double = 0.0
)
