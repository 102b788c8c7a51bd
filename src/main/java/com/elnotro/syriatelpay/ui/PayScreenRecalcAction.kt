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
    private val unitsFieldDelegate: MutableState<String>,
    private val planDelegate: MutableState<Plan?>,
    private val planUnderDelegate: MutableState<Plan?>,
    private val planOverDelegate: MutableState<Plan?>,
    private val showingUnderDelegate: MutableState<Boolean>,
    private val calcModeDelegate: MutableState<String>,
    private val targetUDelegate: MutableState<Double?>,
    private val priceFieldDelegate: MutableState<String>,
    private val showCatsGridDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The delegates are passed in the order recalcByUnits expects. Several of them
        // share a type, so a positional mistake compiles silently.
        recalcByUnits(
            state, profile, cats, scope,
            unitsFieldDelegate, planDelegate, planUnderDelegate,
            planOverDelegate, showingUnderDelegate, calcModeDelegate, targetUDelegate,
            priceFieldDelegate, state.balanceInput(cat.units),
        )
        // Runs only after the recalculation returns; if that call throws, the grid stays open.
        showCatsGridDelegate.value = false
    }
}
