/*
 * Suspends while the chat list animates to its newest message, at messages.lastIndex.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun scrollToLastMessage(
    listState: LazyListState,
    messages: SnapshotStateList<ChatMsg>,
) = listState.animateScrollToItem(messages.lastIndex)
