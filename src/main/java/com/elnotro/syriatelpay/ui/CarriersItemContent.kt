/*
 * Draws one carrier chip in a lazy list. It takes the (Carrier, label) pair at the given index,
 * keeps a remembered lineChipClick as the click handler, and renders lineChipLabel with
 * both values. The handler receives the chat messages, the balance-inquiry callback, the
 * inquiry-choices and typing holders, the app state, the coroutine scope and the list state. It is
 * rebuilt only when the carrier, label, callback, state, scope or list state changes. The messages
 * and the two MutableState holders are not compared.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elnotro.syriatelpay.core.Carrier
import kotlinx.coroutines.CoroutineScope

/**
 * Fields stay fixed for the instance, which renders any index of the carrier list.
 */
internal class CarriersItemContent(
    private val items: List<Pair<Carrier, String>>,
    private val onBalanceInquiry: (String, String, String) -> Unit,
    private val state: AppState,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val messages: SnapshotStateList<ChatMsg>,
    private val inquiryChoices: MutableState<List<Triple<String, String, String>>?>,
    private val typing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index past the end of the list throws in get.
        val (c, label) = items.get(index)
        // The chip is always passed true as selected, with the remembered action as onClick and a
        // label lambda built from the carrier and its label.
        FilterChip(
            true,
            // On first composition, or after a compared value changes, a fresh action is stored and
            // used.
            remember(c, label, onBalanceInquiry, state, coroutineScope, listState) {
                lineChipClick(
                    messages,
                    c,
                    label,
                    onBalanceInquiry,
                    inquiryChoices,
                    typing,
                    state,
                    coroutineScope,
                    listState
                )
            },
            lineChipLabel(c, label),
        )
    }
}
