/*
 * Draws the app's top bar with rounded bottom corners, coloured from a carrier palette and filled
 * by AppTopBarContent.
 *
 * Draws the app's bottom navigation bar, reading the selected tab index from AppState and writing
 * it back when an item is tapped. Each item compares state.tab with its own index to pick its
 * background, icon tint and label colour, so one shared field drives both selection and
 * highlighting. Items 0, 1, 3 and 4 sit around an empty middle slot, giving five equal columns.
 */
package com.elnotro.syriatelpay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.ui.AppIcon
import com.elnotro.syriatelpay.ui.AppState
import com.elnotro.syriatelpay.ui.CarrierColors
import com.elnotro.syriatelpay.ui.carrierColors

@Composable
fun AppTopBar(state: AppState, dark: Boolean, cc: CarrierColors) {
    // On tab 1 the palette follows state.carrier for the current theme, and other tabs keep the
    // passed-in cc.
    val effectiveCc = if (state.tab == 1) carrierColors(state.carrier, dark) else cc
    Surface(
        shape = RoundedCornerShape(bottomStart = 22.dp, bottomEnd = 22.dp),
        color = effectiveCc.primary,
        contentColor = effectiveCc.onPrimary,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp,
    ) {
        AppTopBarContent(effectiveCc, dark, state)
    }
}

/**
 * The top bar row: the store name (or the app name) with a greeting to the owner, the hide/show
 * money toggle and the settings button. Each button carries a word beside its icon.
 */
@Composable
fun AppTopBarContent(cc: CarrierColors, dark: Boolean, state: AppState) {
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        state.uiTick // the names live in settings: re-read them after a settings change
        Column(Modifier.weight(1f)) {
            Text(state.settings.storeName.ifBlank { "حوّلها" }, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            if (state.ownerName.isNotBlank()) Text("أهلاً ${state.ownerSuffix}", fontSize = 12.sp, maxLines = 1)
        }
        TextButton(onClick = { state.toggleHideMoney() }) {
            AppIcon(if (state.hideMoney) "eye" else "eye-off", Modifier.size(18.dp), cc.onPrimary)
            Spacer(Modifier.width(4.dp))
            Text(if (state.hideMoney) "إظهار" else "إخفاء", color = cc.onPrimary, fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = { state.assistantOpen = true }) {
            AppIcon("bolt", Modifier.size(18.dp), cc.onPrimary)
            Spacer(Modifier.width(4.dp))
            Text("المساعد", color = cc.onPrimary, fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = { state.tab = 5 }) {
            AppIcon("settings", Modifier.size(18.dp), cc.onPrimary)
            Spacer(Modifier.width(4.dp))
            Text("الإعدادات", color = cc.onPrimary, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * tabs is indexed directly at 0, 1, 3 and 4, so it needs at least five entries or the lookup
 * throws IndexOutOfBoundsException; entries past index 4 are never shown.
 */
@Composable
fun AppBottomBar(
    tabs: List<TabDef>,
    state: AppState,
    colors: CarrierColors,
) {
    // Only the top corners are rounded, so the bar sits flush against the bottom edge while the
    // shadow marks its upper border.
    Surface(
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomEnd = 0.dp, bottomStart = 0.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 10.dp,
    ) {
        // navigationBarsPadding comes before height, so the system inset is added outside the 64
        // dp row and the items keep their full height above the system navigation bar.
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(64.dp)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every item and the spacer use weight 1f, so each of the five takes one fifth of the
            // width left after the 6 dp side padding.
            listOf(0, 1).forEach { idx: Int ->
                val tab = tabs[idx]
                // clip comes before background and clickable, so both the highlight and the touch
                // ripple follow the 18 dp rounded shape, and the vertical padding lies inside the
                // tappable area.
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (state.tab == idx) colors.container else Color.Transparent)
                        .clickable { state.tab = idx }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Icon and label use the same selection test as the background, so a selected
                    // item shows primary-coloured content on the container colour.
                    AppIcon(
                        tab.icon,
                        Modifier.size(22.dp),
                        if (state.tab == idx) colors.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        tab.label,
                        color = if (state.tab == idx) colors.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Tab index 2 has no item here; the spacer keeps its slot empty.
            Spacer(Modifier.weight(1f))
            // The right-hand pair repeats the left-hand item layout, so a styling change to one
            // block needs the same change in the other to keep the items matching.
            listOf(3, 4).forEach { idx: Int ->
                val tab = tabs[idx]
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (state.tab == idx) colors.container else Color.Transparent)
                        .clickable { state.tab = idx }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppIcon(
                        tab.icon,
                        Modifier.size(22.dp),
                        if (state.tab == idx) colors.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        tab.label,
                        color = if (state.tab == idx) colors.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
