/*
 * Holds one imported log entry, with its date and time as text.
 */
package com.elnotro.syriatelpay.core

/**
 * targetP, targetU, itemsJson and ts may be null, and currencyOld defaults to false.
 */
data class ImportedLog(
    val phone: String, val name: String, val units: Double, val price: Double,
    val debt: Boolean, val note: String, val date: String, val time: String, val failed: Boolean,
    val targetP: Double?, val targetU: Double?, val itemsJson: String?, val ts: Long?,
    val currencyOld: Boolean = false,   // true when imported prices are in old SYP
)
