/*
 * Renders AppLockCard as a lazy-list item, giving it a callback that passes the shared refresh
 * state to bump.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.AppLockItemContent(
    state: AppState,
    refresh: MutableIntState
) {
    // The refresh callback is remembered so the card gets the same instance on recomposition.
    AppLockCard(state, remember { { bump(refresh) } })
}
