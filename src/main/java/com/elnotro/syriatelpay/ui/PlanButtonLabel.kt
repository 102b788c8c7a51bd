/*
 * Builds the text for the button that switches to the alternative plan, showing that plan's units
 * and price.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.elnotro.syriatelpay.core.Plan

internal class PlanButtonLabel(
    private val state: AppState,
    private val alt: Plan,
    private val showingUnder: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Label() {
        // The arrow is the only part that changes: up while showingUnder is true, down otherwise.
        // Both halves format the same alt values through AppState.
        Text(
            if (showingUnder.value) {
                "⬆ " + state.unitsText(alt.totalUnits) + " • " + state.moneyPlain(alt.totalPrice)
            } else {
                "⬇ " + state.unitsText(alt.totalUnits) + " • " + state.moneyPlain(alt.totalPrice)
            },
            fontSize = 12.sp,
        )
    }
}
