/*
 * Renders one row of a lazy list by casting the entry at the given index to FavoriteEntity and
 * drawing it inside an AppCard through PayScreenCardContent. The class holds all the pay screen's
 * mutable state holders (phone, kind index, units and price fields, the three plan slots, the
 * under/over toggle, calc mode and target) and passes each one straight through, so writes made in
 * the card land in the same objects the screen reads.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.FavoriteEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import kotlinx.coroutines.CoroutineScope

// يعرض عنصر مفضّلة واحداً من القائمة داخل بطاقة
class PayScreenItemContent(
    private val items: List<Any>,
    private val state: AppState,
    private val kinds: List<Any>,
    private val profile: ProfileEntity,
    private val cats: List<CategoryEntity>,
    private val scope: CoroutineScope,
    private val phoneState: androidx.compose.runtime.MutableState<String>,
    private val kindIdxState: androidx.compose.runtime.MutableIntState,
    private val unitsFieldState: androidx.compose.runtime.MutableState<String>,
    private val planState: androidx.compose.runtime.MutableState<com.elnotro.syriatelpay.core.Plan?>,
    private val planUnderState: androidx.compose.runtime.MutableState<com.elnotro.syriatelpay.core.Plan?>,
    private val planOverState: androidx.compose.runtime.MutableState<com.elnotro.syriatelpay.core.Plan?>,
    private val showingUnderState: androidx.compose.runtime.MutableState<Boolean>,
    private val calcModeState: androidx.compose.runtime.MutableState<String>,
    private val targetUState: androidx.compose.runtime.MutableState<Double>,
    private val priceFieldState: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every entry of items must be a FavoriteEntity; another type throws ClassCastException,
        // and an out-of-range index throws too.
        val favorite = items[index] as FavoriteEntity
        AppCard{ PayScreenCardContent(favorite, state, kinds, profile, cats, scope, phoneState, kindIdxState, unitsFieldState, planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState, priceFieldState) }
    }
}
