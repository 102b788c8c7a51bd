/*
 * Suspend action that resets the categories of the given kind for the chosen carrier.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.Carrier

class CategoriesResetAction(
    private val state: AppState,
    private val kind: String,
    private val carrierState: MutableState<Carrier>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The carrier is read when the action runs, not when it is built.
        val carrier = carrierState.value
        state.resetCategories(carrier, kind)
    }
}
