/*
 * Wraps the current plan in an AppCard and passes the same shared states on to PlanCardBody, so
 * edits made there reach the caller's state.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elnotro.syriatelpay.core.Plan

internal class PlanCard(
    private val planState: MutableState<Plan?>,
    private val cc: CarrierColors,
    private val state: AppState,
    private val calcMode: MutableState<String>,
    private val targetU: MutableState<Double>,
    private val showingUnder: MutableState<Boolean>,
    private val planOver: MutableState<Plan?>,
    private val planUnder: MutableState<Plan?>,
    private val priceField: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Precondition: planState must hold a plan when Content is called, because a null value
        // throws here.
        val p = planState.value!!
        AppCard {
            PlanCardBody(
                cc,
                p,
                state,
                calcMode,
                targetU,
                showingUnder,
                planOver,
                planUnder,
                planState,
                priceField,
            )
        }
    }
}
