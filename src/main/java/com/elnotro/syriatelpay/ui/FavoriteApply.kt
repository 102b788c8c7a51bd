/*
 * Applies a saved favorite to the pay screen when invoked. It fills the phone, carrier and payment
 * kind, recalculates the plan from the saved amount, and marks a scheduled favorite as done. The
 * steps run in that order, so recalcByUnits already sees the favorite's carrier.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.FavoriteEntity
import com.elnotro.syriatelpay.data.ProfileEntity

import kotlinx.coroutines.CoroutineScope

internal class FavoriteApply(private val fav: FavoriteEntity, private val state: AppState, private val kinds: List<String>, private val phone: MutableState<String>, private val kindIdx: MutableIntState, private val profile: ProfileEntity, private val cats: List<CategoryEntity>, private val scope: CoroutineScope, private val unitsField: MutableState<String>, private val plan: MutableState<Plan?>, private val planUnder: MutableState<Plan?>, private val planOver: MutableState<Plan?>, private val showingUnder: MutableState<Boolean>, private val calcMode: MutableState<String>, private val targetU: MutableState<Double?>, private val priceField: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        phone.value = fav.phone
        // Carrier.valueOf throws IllegalArgumentException if the stored name matches no constant.
        state.carrier = Carrier.valueOf(fav.carrier)
        val idx = kinds.indexOf(fav.kind)
        // A kind missing from kinds gives -1 and falls back to the first; with kinds [A, B] and
        // kind "C", index 0 is used.
        kindIdx.intValue = if (idx < 0) 0 else idx
        // A zero or negative amount leaves the units, price and plan fields as they were.
        // The profile and categories are those of the favorite's carrier and kind.
        if (fav.amount > 0) recalcByUnits(
            state,
            state.profileFor(state.carrier, fav.kind, profile.mode) ?: profile,
            state.catsFor(state.carrier, fav.kind),
            scope,
            unitsField,
            plan,
            planUnder,
            planOver,
            showingUnder,
            calcMode,
            targetU,
            priceField,
            state.balanceInput(fav.amount)
        )
        // Only a pending, scheduled favorite is rewritten, as a copy with done set to true.
        if (!fav.done && fav.scheduledAt != null) state.io { state.dao.updateFavorite(fav.copy(done = true)) }
    }
}
