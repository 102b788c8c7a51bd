/*
 * Shows one carrier from a list as a filter chip that is always selected, labelled by
 * carrierChipLabel. Tapping the chip hands the carrier, app state, coroutine scope, list state and
 * the shared chat states to carrierClick.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elnotro.syriatelpay.core.Carrier
import kotlinx.coroutines.CoroutineScope

internal class CarrierChipContent(
    private val items: List<Carrier>,
    private val state: AppState,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val messages: SnapshotStateList<ChatMsg>,
    private val pendingOpNumber: MutableIntState,
    private val opInquiryChoices: MutableState<List<Carrier>?>,
    private val typing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        FilterChip(
            selected = true,
            onClick = remember(item, state, this.scope, listState) {
                carrierClick(messages, item, pendingOpNumber, state, opInquiryChoices, typing, this.scope, listState)
            },
            label = carrierChipLabel(item),
        )
    }
}
