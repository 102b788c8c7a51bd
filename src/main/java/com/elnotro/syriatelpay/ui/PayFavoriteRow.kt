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
        // The phone is normalised with ParserUtils.normalizeLocal, and a kind missing from kinds
        // falls back to index 0. A plan is looked up by scaling profile.plans to the favorite's
        // amount; with no match, units come from the kind's tier table and the price field shows
        // the raw amount. Whole values drop their decimal, so 500.0 becomes "500" while 12.5 stays
        // "12.5". Mode resets to "upper" with no target and no under/over alternatives, so results
        // from an earlier calculation are not shown.
        TextButton(
            // Loads the favorite into the payment form fields
            onClick = {
                phoneState.value =
                    ParserUtils.normalizeLocal(
                        s = fav.phone
                    )
                kindIdxState.intValue =
                    kinds.indexOf(
                        element = fav.kind
                    )
                        .takeIf { index -> index >= 0 }
                        ?: 0
                val q =
                    com.elnotro.syriatelpay.core.PlansCatalog.scaledFromPrice(
                        plans = profile.plans,
                        targetPrice = fav.amount,
                        kind = com.elnotro.syriatelpay.core.PlanTiers.canonicalKind(kind = fav.kind)
                    )
                val effUnits =
                    (q?.volumeUnits
                        ?: (com.elnotro.syriatelpay.core.PlanTiers.kindUnitsFromTier(
                            kind = fav.kind,
                            tier = fav.amount
                        )))
                unitsFieldState.value =
                    if (com.elnotro.syriatelpay.ui.isWhole(
                            d =
                                effUnits
                        )
                    )
                        effUnits
                            .toLong()
                            .toString()
                    else
                        effUnits.toString()
                planState.value =
                    q

                planUnderState.value =
                    null

                planOverState.value =
                    null

                showingUnderState.value =
                    false

                calcModeState.value =
                    "upper"

                targetUState.value =
                    null

                val
                        m =
                    q?.price
                        ?: fav.amount
                priceFieldState.value = if (
                    com.elnotro.syriatelpay.ui.isWhole(
                        d =
                            m
                    )
                ) m.toLong().toString()
                else m.toString()
            },
            content = {
                Text("استخدام")
            }
        )
        // The deletion is handed to state.io rather than being called directly in the click
        // handler.
        IconButton(
            onClick = {
                state.io {
                    state.deleteFavorite(fav)
                }
            },
            content = {
                AppIcon("delete", Modifier.size(22.dp), MaterialTheme.colorScheme.error)
            }
        )
    }
}
