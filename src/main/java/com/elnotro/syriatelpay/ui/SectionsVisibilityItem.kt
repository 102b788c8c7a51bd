/*
 * Builds the settings entry that lets the user hide each of four sections, one per carrier and
 * payment type. Each VisibilityRow takes a string key into AppState plus a label. Every row bumps
 * the shared refresh counter when it calls back, so parts of the screen that read that counter can
 * follow the change.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SectionsVisibilityItem(
    state: AppState,
    refresh: MutableIntState,
) {
        SectionTitle("إخفاء الأقسام")
        AppCard {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each key must match the one the section itself checks.
                VisibilityRow(state, "syr_pre", "🔴 سيريتل مسبق الدفع") { bump(refresh) }
                VisibilityRow(state, "mtn_pre", "🟡 MTN مسبق الدفع") { bump(refresh) }
                VisibilityRow(state, "syr_post", "🔴 سيريتل لاحق الدفع") { bump(refresh) }
                VisibilityRow(state, "mtn_post", "🟡 MTN لاحق الدفع") { bump(refresh) }
            }
        }

}
