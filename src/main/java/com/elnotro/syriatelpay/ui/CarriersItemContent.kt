/*
 * Draws one line chip of a balance inquiry in a lazy list. It takes the (carrier, kind, label)
 * triple at the given index and keeps a remembered click handler that says the label in the chat,
 * clears the choices and asks the line's balance through onBalanceInquiry. The handler is rebuilt
 * only when the line or the callback changes. The messages and the choices holder are not
 * compared.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Renders any index of the line list.
 */
@Composable
internal fun LazyItemScope.CarriersItemContent(
    items: List<Triple<String, String, String>>,
    onBalanceInquiry: (String, String, String) -> Unit,
    messages: SnapshotStateList<ChatMsg>,
    inquiryChoicesDelegate: MutableState<List<Triple<String, String, String>>?>,
    index: Int,
) {
    // An index past the end of the list throws.
    val (c, kind, label) = items[index]
    FilterChip(
        selected = true,
        onClick = remember(c, kind, label, onBalanceInquiry) {
            {
                inquiryChoicesDelegate.value = null
                messages.add(ChatMsg(true, label))
                onBalanceInquiry(c, kind, label)
            }
        },
        label = textChipLabel(label),
    )
}
