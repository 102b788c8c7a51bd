/*
 * Shows MemoryCard and increments the shared refresh counter whenever MemoryCard invokes its
 * callback.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
private fun LazyItemScope.MemoryCardItem(state: AppState, refresh: MutableIntState) {
    MemoryCard(state) { refresh.intValue++ }
}
