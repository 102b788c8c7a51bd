/*
 * Renders one saved favorite as a row with a two-line summary, a button that copies it into the
 * payment form, and a delete button. The form's state belongs to the caller and is passed in as
 * mutable holders, so the row writes into them directly instead of returning anything. Using a
 * favorite fills phone, kind, units and price, and clears any earlier under/over plan alternatives
 * so the form starts again from the favorite's amount.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.FavoriteEntity
import com.elnotro.syriatelpay.data.ProfileEntity

import kotlinx.coroutines.CoroutineScope

/**
 * Declared as an extension on ColumnScope, so it can only be called from within a Column's
 * content.
 */
@Composable
private fun ColumnScope.PayFavoriteRow(
    fav: FavoriteEntity,
    state: AppState,
    kinds: List<String>,
    profile: ProfileEntity,
    cats: List<CategoryEntity>,
    coroutineScope: CoroutineScope,
    phoneState: MutableState<String>,
    kindIdxState: MutableIntState,
    unitsFieldState: MutableState<String>,
    planState: MutableState<Plan?>,
    planUnderState: MutableState<Plan?>,
    planOverState: MutableState<Plan?>,
    showingUnderState: MutableState<Boolean>,
    calcModeState: MutableState<String>,
    targetUState: MutableState<Double?>,
    priceFieldState: MutableState<String>,
) {
    Row(
        modifier =
            Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column all the width the two buttons leave, which keeps the
        // buttons pinned to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank name falls back to the phone number, so an unnamed favorite is titled by its
            // phone.
            Text(
                text = fav.name.ifBlank { fav.phone },
                fontWeight = FontWeight.Bold
            )
            // Any carrier value other than exactly "MTN" gets the Syriatel label, including empty
            // or lowercase values; the amount is formatted through state.unitsText.
            val
                    s =
                "${fav.phone} • ${if (fav.carrier != "MTN") "سيريتل" else "MTN"} • ${state.unitsText(
                    fav.amount
                )} وحدة"
            Text(
                text = s,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        // FavoriteApply fills phone, carrier and kind, then recalculates the plan from the saved
        // units, so mode, target and the under/over alternatives start again from the favorite.
        TextButton(
            // Loads the favorite into the payment form fields
            onClick = FavoriteApply(fav, state, kinds, phoneState, kindIdxState, profile, cats, coroutineScope, unitsFieldState, planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState, priceFieldState),
            content = {
                Text("استخدام")
            }
        )
        // The deletion is handed to state.io rather than being called directly in the click
        // handler.
        TextButton(
            onClick = {
                state.io {
                    deleteFavorite(state, fav)
                }
            },
            content = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppIcon("delete", Modifier.size(22.dp), MaterialTheme.colorScheme.error)
                    Text("حذف", color = MaterialTheme.colorScheme.error)
                }
            }
        )
    }
}

/*
 * Renders one row of a lazy list by taking the favorite at the given index and
 * drawing it inside an AppCard through PayFavoriteRow. The class holds all the pay screen's
 * mutable state holders (phone, kind index, units and price fields, the three plan slots, the
 * under/over toggle, calc mode and target) and passes each one straight through, so writes made in
 * the card land in the same objects the screen reads.
 */
// يعرض عنصر مفضّلة واحداً من القائمة داخل بطاقة
internal class PayFavoriteItem(
    private val items: List<FavoriteEntity>,
    private val state: AppState,
    private val kinds: List<String>,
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
    private val targetUState: androidx.compose.runtime.MutableState<Double?>,
    private val priceFieldState: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An out-of-range index throws.
        val favorite = items[index]
        AppCard{ PayFavoriteRow(favorite, state, kinds, profile, cats, scope, phoneState, kindIdxState, unitsFieldState, planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState, priceFieldState) }
    }
}
