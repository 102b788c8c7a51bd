/*
 * Draws the grid icon at 24 dp, tinted with the carrier's primary color.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable internal fun GridIcon(cc: CarrierColors) = AppIcon("grid", Modifier.size(24.dp), cc.primary)
