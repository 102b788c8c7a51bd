/*
 * Draws one lazy-list row: the profile at the index is taken, and its card content is
 * shown inside AppCard with the shared state and editing holder.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elnotro.syriatelpay.data.ProfileEntity

internal class ProfilesItemContent(
    private val items: List<ProfileEntity>,
    private val state: AppState,
    private val editing: MutableState<ProfileEntity?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val profile = items[index]
        AppCard {
            ProfileCardContent(profile, state, editing)
        }
    }
}
