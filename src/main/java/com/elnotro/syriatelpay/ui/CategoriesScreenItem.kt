/*
 * Draws the header of a category list inside a lazy list item: an optional carrier selector, a
 * kind selector, a category count and two buttons. It reads visibility flags from AppState and
 * writes only to the shared holders carrier, kindIdx, editMode and confirmReset, so the screen
 * that owns them reacts to each choice.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.data.CategoryEntity

/**
 * Plain values are fixed per instance, and only the state holders carry changes back out.
 */
internal class CategoriesScreenItem(
    private val showAll: Boolean,
    private val state: AppState,
    private val kinds: List<Pair<String, String>>,
    private val carrier: MutableState<Carrier>,
    private val kindIdx: MutableIntState,
    private val cats: List<CategoryEntity>,
    private val editMode: MutableState<Boolean>,
    private val confirmReset: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(6.dp))
        val carriers = ArrayList<Pair<String, Carrier>>()
        // Carriers are added in a fixed order, so with both visible, index 0 maps to
        // Carrier.SYRIATEL and index 1 to Carrier.MTN.
        if (showAll || state.showSection("syriatel")) {
            carriers.add("\ud83d\udd34 \u0633\u064a\u0631\u064a\u062a\u0644" to Carrier.SYRIATEL)
        }
        if (showAll || state.showSection("mtn")) {
            carriers.add("\ud83d\udfe1 MTN" to Carrier.MTN)
        }
        // The carrier selector only appears when more than one carrier is visible
        if (carriers.size > 1) {
            // The callback is keyed on carriers, and ArrayList compares by content, so an
            // unchanged list reuses it.
            val onCarrierSelected = remember(carriers) {
                { i: Int -> carrier.value = carriers[i].second }
            }
            // If carrier.value is not visible, indexOfFirst gives -1, and the first segment is
            // shown as selected without changing carrier.value.
            Segmented(
                carriers.map { it.first },
                carriers.indexOfFirst { it.second == carrier.value }.coerceAtLeast(0),
                onCarrierSelected
            )
        }
        Spacer(Modifier.height(8.dp))
        // There is no key because kindIdx is the same holder on every composition.
        val onKindSelected = remember {
            { i: Int -> kindIdx.intValue = i }
        }
        // A stale index is clamped, for example kindIdx 5 with three kinds shows index 2, and
        // kindIdx keeps its value. kinds must be non-empty, since coerceIn(0, -1) throws.
        Segmented(
            kinds.map { it.second },
            kindIdx.intValue.coerceIn(0, kinds.lastIndex),
            onKindSelected
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${cats.size} \u0641\u0626\u0629",
                Modifier.weight(1f),
                fontWeight = FontWeight.Bold
            )
            // The label below reads the same holder, so it switches on the next recomposition.
            val onToggleEdit = remember {
                { editMode.value = !editMode.value }
            }
            TextButton(onClick = onToggleEdit) {
                Text(
                    if (editMode.value) "\u0625\u0646\u0647\u0627\u0621 \u0627\u0644\u062a\u0639\u062f\u064a\u0644"
                    else "\u062a\u0639\u062f\u064a\u0644"
                )
            }
            // The button only asks for confirmation, and nothing is reset by it directly.
            val onReset = remember {
                { confirmReset.value = true }
            }
            TextButton(onClick = onReset) {
                Text("\u0625\u0639\u0627\u062f\u0629 \u0636\u0628\u0637")
            }
        }
    }
}
