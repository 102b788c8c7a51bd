/*
 * Draws SubscriptionCard from the shared app state as a lazy-list item; it takes no index, so it
 * fills one slot.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettingsSubscriptionItem(
    private val state: AppState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SubscriptionCard(state)
    }
}
