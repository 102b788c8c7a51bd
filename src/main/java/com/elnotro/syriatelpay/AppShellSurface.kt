/*
 * Draws the app's top bar with rounded bottom corners, coloured from a carrier palette and filled
 * by AppShellSurfaceContent.
 */
package com.elnotro.syriatelpay

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.elnotro.syriatelpay.ui.AppState
import com.elnotro.syriatelpay.ui.CarrierColors
import com.elnotro.syriatelpay.ui.carrierColors

@Composable
fun AppShellSurface(state: AppState, dark: Boolean, cc: CarrierColors) {
    // On tab 1 the palette follows state.carrier for the current theme, and other tabs keep the
    // passed-in cc.
    val effectiveCc = if (state.tab == 1) carrierColors(state.carrier, dark) else cc
    Surface(
        shape = RoundedCornerShape(bottomStart = 22.dp, bottomEnd = 22.dp),
        color = effectiveCc.primary,
        contentColor = effectiveCc.onPrimary,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
    ) {
        AppShellSurfaceContent(effectiveCc, dark, state)
    }
}
