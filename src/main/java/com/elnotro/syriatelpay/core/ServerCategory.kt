package com.elnotro.syriatelpay.core

/**
 * One category row from the server: carrier, kind and its price/units.
 */
data class ServerCategory(
    val carrier: String,
    val kind: String,
    val priceOld: Double,
    val unitsOld: Double
)
