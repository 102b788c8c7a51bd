package com.elnotro.syriatelpay.core

/** Lightweight operation projection. */
data class OpLite(
    val ts: Long?,
    val price: Double,
    val units: Double,
    val debt: Boolean,
    val failed: Boolean,
    val phone: String,
    val name: String
)
