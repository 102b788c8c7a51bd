/*
 * Draws one lazy-list row: the profile's card content is shown inside AppCard with the shared
 * state and editing holder.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.elnotro.syriatelpay.data.ProfileEntity

@Composable
internal fun LazyItemScope.ProfilesItemContent(
    profile: ProfileEntity,
    state: AppState,
    editing: MutableState<ProfileEntity?>
) {
        AppCard {
            ProfileCardContent(profile, state, editing)
        }
}
