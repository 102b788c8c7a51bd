/*
 * Renders the analysis overview card for the selected period: a key/value grid of sales, averages,
 * best day, payments and profit, then a growth line against the previous period and warnings for
 * failed or undated operations. Inputs arrive precomputed as constructor fields. Only the period
 * is read from the shared MutableState during composition, so changing it recomposes the card.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.OpLite
import com.elnotro.syriatelpay.core.Summary
import com.elnotro.syriatelpay.core.periodDays
import com.elnotro.syriatelpay.data.OperationEntity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class AnalysisOverviewContent(
    private val now: Long,
    private val lites: List<OpLite>,
    private val inPeriod: List<OpLite>,
    private val periodLabel: String,
    private val state: AppState,
    private val summary: Summary,
    private val ops: List<OperationEntity>,
    private val growth: Int?,
    private val prevTotal: Double,
    private val periodState: MutableState<String>,
    private val range: Pair<Long, Long>?
) {

    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val period = periodState.value
            // The day count divides the total in the per-day average; the earliest dated timestamp
            // among all operations is passed too, null when none is dated.
            val day = periodDays(period, now, lites.mapNotNull { it.ts }.minOrNull())
            // Failed and undated operations are dropped, so the best day counts only successful
            // dated sales and the !! below cannot meet a null.
            val valid = inPeriod.filter { !it.failed && it.ts != null }
            // day with the highest sales total
            val bestDay = valid.groupBy {
                // Days are cut in the device's default time zone, so one instant can land on
                // different dates on different devices.
                Instant.ofEpochMilli(it.ts!!).atZone(ZoneId.systemDefault()).toLocalDate()
            }.mapValues { it.value.sumOf { lite -> lite.price } }.maxByOrNull { it.value }
            
            // Row order here is the display order in KvGrid; with no valid operation bestDay is
            // null and its row shows a dash.
            val pairs = listOf<Pair<String, String>>(
                kotlin.Pair("مجموع " + periodLabel, state.money(summary.total)),
                kotlin.Pair("الوحدات", state.unitsText(summary.units)),
                kotlin.Pair("عدد العمليات", summary.count.toString()),
                kotlin.Pair("متوسط العملية", state.money(summary.avg)),
                kotlin.Pair("متوسط اليوم", state.money(if (day > 0) summary.total / day else 0.0)),
                kotlin.Pair(
                    "أفضل يوم",
                    bestDay?.let { entry ->
                        "${entry.key.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}(${state.money(entry.value)})"
                    } ?: "—"
                ),
                kotlin.Pair("مقبوض", state.money(summary.paid)),
                kotlin.Pair("ديون", state.money(summary.debt)),
                kotlin.Pair(
                    "كلفة الرصيد المباع",
                    state.profitTotals(ops.filter { op -> 
                        val range = this@AnalysisOverviewContent.range
                        // A null range keeps every operation; otherwise both ends are inclusive
                        // and an undated operation is compared as timestamp 0, so it passes only
                        // if the range starts at 0 or earlier.
                        if (range == null) {
                            true
                        } else {
                            val ts = op.ts ?: 0L
                            range.first <= ts && ts <= range.second
                        }
                    }).let { totals ->
                        if (totals.net != null) {
                            // The cost is shown only when a net profit can be computed; otherwise
                            // the row reports it as not entered.
                            state.money(totals.cost)
                        } else {
                            "غير مدخلة"
                        }
                    }
                ),
                kotlin.Pair(
                    "صافي الربح",
                    state.profitTotals(ops.filter { op -> 
                        val range = this@AnalysisOverviewContent.range
                        if (range == null) {
                            true
                        } else {
                            val ts = op.ts ?: 0L
                            range.first <= ts && ts <= range.second
                        }
                    }).net?.let {
                        // A null net asks the user to enter the purchase cost.
                        state.money(it)
                    } ?: "أدخل كلفة الشراء"
                )
            )
            KvGrid(pairs)
            Spacer(Modifier.height(8.dp))
            // The "all" period has nothing earlier to compare; a growth of -12 shows a down arrow
            // and 12 percent, while a null growth means either new sales after a zero period or no
            // sales in both.
            val growthText = if (periodState.value == "all") {
                "لا توجد فترة سابقة للمقارنة"
            } else if (growth != null) {
                "النمو: " + (if (growth >= 0) "▲" else "▼") + " ${Math.abs(growth)}٪" + 
                " عن الفترة السابقة (" + state.money(prevTotal) + ")"
            } else {
                if (prevTotal == 0.0 && summary.total > 0.0) {
                    "النمو: ▲ جديد — الفترة السابقة كانت صفراً"
                } else {
                    "لا مبيعات في الفترتين"
                }
            }
            // A null growth counts as 0 and is drawn green, so the no-comparison messages share
            // the success colour.
            val growthColor = if ((growth ?: 0) >= 0) SuccessGreen else MaterialTheme.colorScheme.error
            Text(growthText, color = growthColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            
            if (summary.failedCount > 0) {
                val failedText = "${summary.failedCount} عملية فاشلة • ${state.money(summary.failedTotal)}"
                Text(failedText, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            val undatedCount = lites.count { it.ts == null }
            // Undated operations are counted over all operations and reported only when a period
            // other than "all" is selected.
            if (undatedCount > 0 && periodState.value != "all") {
                val undatedText = "$undatedCount عملية بدون تاريخ"
                Text(undatedText, color = WarningAmber, fontSize = 12.sp)
            }
        }
    }
}
