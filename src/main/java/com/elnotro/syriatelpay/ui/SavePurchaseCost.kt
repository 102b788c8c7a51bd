/*
 * Applies a carrier's purchase cost through AppState in the calling coroutine, then shows the
 * confirmation toast and runs bump on the main dispatcher.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.Carrier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SavePurchaseCost(
    private val state: AppState,
    private val carrier: Carrier,
    private val unitsOld: Double,
    private val paidOld: Double,
    private val bump: () -> Unit
) {
    suspend operator fun invoke() {
        state.applyPurchaseCost(carrier, unitsOld, paidOld)
        // This runs only after applyPurchaseCost returns without throwing.
        withContext(Dispatchers.Main) {
            PurchaseCostToast(state, bump).invoke()
        }
    }
}
