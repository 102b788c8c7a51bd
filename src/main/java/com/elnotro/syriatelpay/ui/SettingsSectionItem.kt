/*
 * Renders one lazy-list item holding a section title above a card with the settings controls.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.elnotro.syriatelpay.data.Settings

@Composable
internal fun LazyItemScope.SettingsSectionItem(state:AppState,settings:Settings,refresh:MutableIntState){
	// One item holds both, so the title and card scroll together.
	SectionTitle("التفضيلات"); AppCard { SettingsSectionCard(s=state,settings=settings,tick=refresh) }
}
