/*
 * Holds one labelled summary entry with display text and optional emphasis.
 */
package com.elnotro.syriatelpay.export

private data class SummaryLine(
    val label: String,
    val value: String,
    val rawValue: String,
    val emphasis: Boolean = false,
)
