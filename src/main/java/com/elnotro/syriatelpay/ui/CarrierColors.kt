/*
 * Groups the four Compose colors that make up one carrier's color set.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.ui.graphics.Color

data class CarrierColors(
    val primary: Color,
    val onPrimary: Color,
    val container: Color,
    val dark: Color,
)
