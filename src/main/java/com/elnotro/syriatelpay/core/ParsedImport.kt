package com.elnotro.syriatelpay.core

/** Итог парсинга любого поддерживаемого формата. */
data class ParsedImport(
    val kind: String,
    val customers: List<ImportedCustomer>,
    val logs: List<ImportedLog>,
    val categories: Map<Double, Double>?,
    val theme: String?,
    val skipped: Int,
    val currencyOld: Boolean = false
)
