/*
 * Click handler for one category. It reruns the units-based calculation with the screen's state
 * holders and then closes the category grid. The units argument comes from the selected category's
 * units, passed through state.balanceInput.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import kotlinx.coroutines.CoroutineScope

// Recalculates from the chosen category's units, then hides the category grid.
internal class PayScreenRecalcAction(
    private val state: AppState,
    private val cat: CategoryEntity,
    private val profile: ProfileEntity,
    private val cats: List<CategoryEntity>,
    private val scope: CoroutineScope,
    private val unitsFieldState: MutableState<String>,
    private val planState: MutableState<Plan?>,
    private val planUnderState: MutableState<Plan?>,
    private val planOverState: MutableState<Plan?>,
    private val showingUnderState: MutableState<Boolean>,
    private val calcModeState: MutableState<String>,
    private val targetUState: MutableState<Double?>,
    private val priceFieldState: MutableState<String>,
    private val showCatsGridState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The states are passed in the order recalcByUnits expects. Several of them
        // share a type, so a positional mistake compiles silently.
        recalcByUnits(
            state, profile, cats, scope,
            unitsFieldState, planState, planUnderState,
            planOverState, showingUnderState, calcModeState, targetUState,
            priceFieldState, state.balanceInput(cat.units),
        )
        // Runs only after the recalculation returns; if that call throws, the grid stays open.
        setShowCatsGrid(showCatsGridState, false)
    }
}

// Opens or closes the categories grid.
internal fun setShowCatsGrid(showCatsGrid: MutableState<Boolean>, v: Boolean) {
    showCatsGrid.value = v
}
