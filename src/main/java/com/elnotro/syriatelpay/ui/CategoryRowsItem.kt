/*
 * Adds one lazy-list item that lays category cards out in rows of three, each card coloured for
 * the current carrier and for a light or dark background. A tap sets editing to that category
 * while editMode is true; otherwise it forwards the carrier, kind and category to onTapCategory.
 * Short last rows are padded with spacers so every card keeps a third of the width.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.data.CategoryEntity

internal fun LazyListScope.CategoryRowsItem(cats: List<CategoryEntity>, onTapCategory: (Carrier, String, CategoryEntity) -> Unit, kind: String, carrier: MutableState<Carrier>, editMode: MutableState<Boolean>, editing: MutableState<CategoryEntity?>, state: AppState) {

    item {

        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {

            // chunked(3) gives rows of at most three cards, so seven categories make rows of 3, 3
            // and 1.
            cats.chunked(3).forEach { row ->

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {

                    row.forEach { c ->

                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {

                            val mutedSurface = MaterialTheme.colorScheme.background

                            // Weighted brightness of the background picks dark or light card colours
                            val darkMode = mutedSurface.red * 0.299f + mutedSurface.green * 0.587f + mutedSurface.blue * 0.114f < .5f

                            val colors = carrierColors(carrier.value, darkMode)

                            // The lambda is remembered per category, callback and kind, while
                            // editMode and carrier are read only when tapped, so toggling them
                            // needs no new lambda.
                            val cardTap = remember(c, onTapCategory, kind) {

                                {

                                    if (editMode.value) editing.value = c

                                    else onTapCategory(carrier.value, kind, c)

                                }

                            }

                            AppCard(Modifier.clickable(onClick = cardTap), containerColor = colors.container) {

                                CategoryCardBody(state, c, colors, editMode)

                            }

                        }

                    }

                    // A row with one card gets two weighted spacers, which fill the remaining two
                    // thirds.
                    repeat(3 - row.size) { _ -> Spacer(Modifier.weight(1f)) }

                }

            }

        }

    }

}

// One card's content: the units in the carrier's colour, the price, the buy cost when one is
// stored, and an edit mark while editMode is on.
@Composable
internal fun CategoryCardBody(state: AppState, c: CategoryEntity, colors: CarrierColors, editMode: MutableState<Boolean>) {
    Column(Modifier.fillMaxWidth().padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(state.unitsText(c.units), color = colors.dark, fontSize = 17.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Text("وحدة", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        Text(state.moneyPlain(c.price), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        if (c.buyPrice > 0) Text("كلفة ${state.money(c.buyPrice)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, maxLines = 1)
        if (editMode.value) Text("✎", color = colors.primary, fontWeight = FontWeight.Bold)
    }
}
