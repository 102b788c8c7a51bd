/*
 * Draws SubscriptionCard from the shared app state as a lazy-list item; it takes no index, so it
 * fills one slot.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsSubscriptionItem(
    state: AppState
) {
        SubscriptionCard(state)
}
