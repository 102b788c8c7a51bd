/*
 * The shared pieces that read AppState: the collapsible period summary of the home screen and the
 * switch row that shows or hides one section through the saved settings.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnotro.syriatelpay.core.Summary

/**
 * A card whose header shows the title and the period's total; tapping it calls onToggle, and when
 * expanded the summary's counts and sums show under it. Money goes through state.money, so it
 * hides with the other amounts.
 */
@Composable
fun PeriodSummaryAccordion(
    title: String,
    summary: Summary,
    state: AppState,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    AppCard(onClick = onToggle) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), fontWeight = FontWeight.ExtraBold)
                Text(state.money(summary.total), fontWeight = FontWeight.Black)
                Text(if (expanded) "  ▲" else "  ▼", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            AnimatedVisibility(expanded) {
                Column(Modifier.padding(top = 10.dp)) {
                    KvGrid(
                        listOf(
                            "عدد العمليات" to "${summary.count}",
                            "الوحدات" to state.unitsText(summary.units),
                            "المقبوض (${summary.paidCount})" to state.money(summary.paid),
                            "الديون (${summary.debtCount})" to state.money(summary.debt),
                            "الفاشلة (${summary.failedCount})" to state.money(summary.failedTotal),
                            "المتوسط" to state.money(summary.avg),
                        )
                    )
                }
            }
        }
    }
}

/**
 * A switch bound to settings.showSection(key): a change is saved with setShowSection and then
 * reported through onChanged.
 */
@Composable
fun VisibilityRow(state: AppState, key: String, label: String, onChanged: () -> Unit) {
    var shown by remember(key) { mutableStateOf(state.settings.showSection(key)) }
    ToggleRow(label, shown) {
        shown = it
        state.settings.setShowSection(key, it)
        onChanged()
    }
}
