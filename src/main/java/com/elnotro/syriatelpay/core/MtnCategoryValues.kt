/*
 * Price and units for a category, with buy price defaulting to zero when omitted.
 */
package com.elnotro.syriatelpay.core

data class MtnCategoryValues(
    val price: Double,
    val units: Double,
    val buyPrice: Double = 0.0
)
