/*
 * Animates the chat list to the message at messages.lastIndex and suspends until the scroll ends;
 * call it from a coroutine.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun scrollToLastOpInquiry(
    listState: LazyListState,
    messages: SnapshotStateList<ChatMsg>,
) {
    listState.animateScrollToItem(messages.lastIndex)
}
