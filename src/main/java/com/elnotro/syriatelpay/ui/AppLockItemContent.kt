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
 * As a composable LazyItemScope function type, an instance can serve as item content directly.
 */
private class AppLockItemContent(
    private val state: AppState,
    private val refresh: MutableIntState
) : @Composable LazyItemScope.() -> Unit {
    // The refresh callback is remembered so the card gets the same instance on recomposition.
    @Composable
    override fun invoke(scope: LazyItemScope) = AppLockCard(state, remember { { bump(refresh) } })
}
