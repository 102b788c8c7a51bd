package com.elnotro.syriatelpay.core

/** ربح فئة واحدة. */
data class CategoryProfit(
    val carrier: String,
    val unitsPerSale: Double,
    val pricePerSale: Double,
    val qtySold: Int,
    val salesOld: Double,
    val unitCostOld: Double,
    val costOld: Double,
    val netOld: Double,
)
