/*
 * Renders AppLockCard as a lazy-list item, giving it a callback that passes the shared refresh
 * state to bump.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

/**
 * An instance serves as item content through its composable invoke on LazyItemScope.
 */
internal class AppLockItemContent(
    private val state: AppState,
    private val refresh: MutableIntState
) {
    // The refresh callback is remembered so the card gets the same instance on recomposition.
    @Composable
    operator fun LazyItemScope.invoke() = AppLockCard(state, remember { { bump(refresh) } })
}
