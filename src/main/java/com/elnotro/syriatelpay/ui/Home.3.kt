/*
 * Builds the analysis screen as a stack of cards, all recomputed on each recomposition from the
 * operation list passed in and from the categories and customers flows on AppState. The operations
 * are projected once per list into lite records. The selected period's range filters them for the
 * summary, the top customers and the busiest hours. The profit card and the day details use the
 * full entities instead, and the seven-day and six-month charts slice the lite list by local-zone
 * day and month boundaries. parseItems turns an operation's stored JSON item list into (units,
 * price, count) triples, which feed both the profit breakdown and the category ranking.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.Summary
import com.elnotro.syriatelpay.core.categoryProfitBreakdown
import com.elnotro.syriatelpay.core.fmt
import com.elnotro.syriatelpay.core.growthPercent
import com.elnotro.syriatelpay.core.isPurchaseCostScaleSuspicious
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.normalizePurchaseCost
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.core.opsInRange
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.core.periodRange
import com.elnotro.syriatelpay.core.previousPeriodRange
import com.elnotro.syriatelpay.core.summarize
import com.elnotro.syriatelpay.data.OperationEntity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Only the period and the selected day are local UI state; everything else is derived again from
 * ops, state and the clock. onOpenCustomer receives a stored customer's id when a top-customer row
 * matched one.
 */
@Composable
fun AnalysisSection(
    state: AppState,
    ops: List<OperationEntity>,
    onOpenCustomer: (Long) -> Unit,
) {
    val categories by state.categories.collectAsState()
    val customers by state.customers.collectAsState()

    // Always one of the four keys in the Segmented control's key list, which is why the !! lookup
    // for periodName below always finds a name.
    var period by remember { mutableStateOf("week") }
    // Read on every recomposition, so the period ranges follow the clock instead of staying fixed
    // at first display.
    val now = System.currentTimeMillis()

    // Cached, lightweight projections of all operations
    val liteAll = remember(ops) { ops.map { it.toLite() } }
    // curRange is a pair of epoch-millisecond bounds or null; the profit card below treats null as
    // including every operation.
    val curRange = periodRange(period, now)
    val cur = opsInRange(liteAll, curRange)
    val curSummary = summarize(cur)

    val prevRange = previousPeriodRange(period, now)
    // When previousPeriodRange returns null the previous total is 0.0, and growthPercent decides
    // from that whether a percentage exists; a null growth hides the growth line.
    val prevTotal = if (prevRange != null) summarize(opsInRange(liteAll, prevRange)).total else 0.0
    val growth = growthPercent(curSummary.total, prevTotal)
    val periodName = mapOf(
        "today" to "اليوم",
        "week" to "آخر 7 أيام",
        "month" to "هذا الشهر",
        "all" to "كل الوقت",
    )[period]!!

    SectionTitle("التحليل الكامل")
    // selectedIndex and onSelected map through the same key list, so the tab position and the
    // period key stay in step: tapping index 2 sets month.
    Segmented(
        items = listOf("اليوم", "أسبوع", "شهر", "الكل"),
        selectedIndex = listOf("today", "week", "month", "all").indexOf(period),
        onSelected = { period = listOf("today", "week", "month", "all")[it] },
    )
    Spacer(Modifier.height(10.dp))

    // Period summary
    AppCard {
        Column(Modifier.padding(14.dp)) {
            Text(periodName, fontWeight = FontWeight.ExtraBold)
            Text(state.money(curSummary.total), fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(
                "${curSummary.count} عملية • ${state.unitsText(curSummary.units)} وحدة",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            // A non-negative growth gets an explicit plus sign and the success colour; a negative
            // value already carries its minus sign.
            if (growth != null) {
                Text(
                    "${if (growth >= 0) "+" else ""}$growth%",
                    color = if (growth >= 0) SuccessGreen else MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
    Spacer(Modifier.height(10.dp))

    // Profit by category: each sold item (carrier, units, price) is matched against
    // the per-carrier purchase costs and the category buy prices.
    AppCard {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text("الربح حسب الفئة", fontWeight = FontWeight.ExtraBold)
            // Expand the operations into rows (carrier, units, price, qty):
            // one row per item if an item list is available, otherwise the total as a single item.
            val baseLite = ops
                .filter { !it.failed && (curRange == null || (it.ts ?: 0L) in curRange.first..curRange.second) }
                .flatMap { op ->
                    val items = parseItems(op.itemsJson)
                    // Operations with a null timestamp are compared as 0L, so they pass only when
                    // there is no range. Destructuring takes the effective count from parseItems
                    // into the qty slot. An operation without items becomes one row with its own
                    // units and price and a qty of 1.
                    if (items.isNotEmpty()) items.map { (u, p, sent) -> listOf(op.carrier, u, p, sent) }
                    else listOf(listOf(op.carrier, op.units, op.price, 1))
                }
            // Only carriers whose purchaseCost is non-null enter the map, so a carrier with no
            // stored cost gets no purchase line below.
            val costs = listOf("SYRIATEL", "MTN").mapNotNull { c -> state.settings.purchaseCost(c)?.let { c to it } }.toMap()
            val buyMap = LinkedHashMap<Triple<String, Double, Double>, Double>()
            // Keyed by carrier, units and price, so a later category with the same triple
            // overwrites an earlier buy price.
            categories.forEach { buyMap[Triple(it.carrier, it.units, it.price)] = it.buyPrice }
            // The breakdown receives the expanded rows, the per-carrier costs and the buy-price
            // map together. An empty result switches the card to the no-sales message.
            val catProfits = categoryProfitBreakdown(baseLite, costs, buyMap)
            if (catProfits.isEmpty()) {
                Text(
                    "لا مبيعات بهالفترة.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            } else {
                for ((c, cc) in costs) {
                    // The label shows the normalized pair, while the warning below tests the raw
                    // stored pair, so the warning can appear next to already corrected figures.
                    val (b, sy) = normalizePurchaseCost(cc.first, cc.second)
                    val label = "${if (c == "MTN") "MTN" else "سيرياتل"}: اشتريت ${fmt(b)} بـ ${state.money(sy)}"
                    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    if (isPurchaseCostScaleSuspicious(cc.first, cc.second)) {
                        Text(
                            "كلفة الشراء المدخلة شكلها مخلوطة قديمة/جديدة — صححتها بالحساب، " +
                                "وراجعها بالإعدادات.",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                        )
                    }
                }
                // Only the first 12 entries are listed, but the net total below sums every entry.
                for (cp in catProfits.take(12)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(
                            "${(if (cp.carrier == "MTN") "🟡" else "🔴")} فئة ${state.unitsText(cp.unitsPerSale)} × ${cp.qtySold}",
                            Modifier.weight(1.2f), fontSize = 12.sp,
                        )
                        Text("بيع ${state.money(cp.salesOld)}", Modifier.weight(1f), fontSize = 12.sp)
                        Text("كلفة ${state.money(cp.costOld)}", Modifier.weight(1f), fontSize = 12.sp)
                        Text(
                            state.money(cp.netOld),
                            color = if (cp.netOld >= 0) SuccessGreen else MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                val totalOld = catProfits.sumOf { it.netOld }
                Text(
                    "صافي الربح: ${state.money(totalOld)}",
                    color = if (totalOld >= 0) SuccessGreen else MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
    Spacer(Modifier.height(10.dp))

    // آخر 7 أيام — يوم تضغط عليه تشوف عملياته
    val zone = ZoneId.systemDefault()
    // zone and today are shared by the seven-day and six-month charts, so both follow the device's
    // local calendar.
    val today = LocalDate.now(zone)
    // Starts at Sunday because dayOfWeek.value runs from 1 for Monday to 7 for Sunday, and the
    // label indexes with value % 7: Sunday 7 gives 0 and Monday 1 gives 1.
    val dayNames = listOf("الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت")
    val days7 = (6 downTo 0).map { back ->
        val d = today.minusDays(back.toLong())
        // Each day ends at the next day's local start rather than start plus 24 hours, so 23- or
        // 25-hour days around clock changes are still covered exactly.
        val start = d.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = d.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // The half-open until range puts an operation at exactly midnight in one day only.
        val total = summarize(liteAll.filter { it.ts in start until end }).total
        // The newest bar (back 0) gets the today label; the other bars use the weekday name cut to
        // at most 6 characters.
        val label = if (back == 0) "اليوم" else dayNames[d.dayOfWeek.value % 7].take(6)
        Triple(label, total, d)
    }
    // Index into days7, where 0 is six days ago and 6 is today, so the default selection is today.
    var selDay by remember { mutableIntStateOf(6) }
    AppCard {
        Column(Modifier.padding(14.dp)) {
            Text("آخر 7 أيام — اضغط أي يوم للتفاصيل", fontWeight = FontWeight.ExtraBold)
            BarChart(days7.map { it.first }, days7.map { it.second }, LocalCarrierColors.current.primary, Modifier, selDay) { selDay = it }
            // The coerceIn keeps any index reported by the chart within the seven days.
            val chosen = days7[selDay.coerceIn(0, 6)].third
            val start = chosen.atStartOfDay(zone).toInstant().toEpochMilli()
            val end = chosen.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            // Day details use the full entities sorted newest first, with failed ones included;
            // failed rows stay listed and get the error colour on their price.
            val dayOps = ops.filter { (it.ts ?: 0L) in start until end }.sortedByDescending { it.ts }
            val dayActive = dayOps.filterNot { it.failed }
            // profitTotals receives the whole day list, failed operations included; a null net is
            // shown as a dash.
            val tot = state.profitTotals(dayOps)
            Spacer(Modifier.height(8.dp))
            Text(
                chosen.format(DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy", Locale("ar"))),
                color = LocalCarrierColors.current.primary, fontWeight = FontWeight.ExtraBold,
            )
            // The sales sum and the operation count come only from the non-failed operations.
            Text(
                "مبيعات ${state.money(dayActive.sumOf { it.price })} • صافي الربح ${tot.net?.let { state.money(it) } ?: "—"} • ${dayActive.size} عملية",
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            if (dayOps.isEmpty()) Text("لا عمليات بهاليوم", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // At most 15 operations of the chosen day are listed.
            for (op in dayOps.take(15)) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        // A blank name falls back to the phone, which then also appears on the
                        // line below.
                        Text(op.name.ifBlank { op.phone }, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        if (op.note.isNotBlank()) {
                            Text("📌 ${op.note}", color = noteColor(),
                                fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        }
                        Text(op.phone, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    }
                    CarrierChip(op.carrier, op.phone)
                    Text(
                        state.money(op.price),
                        color = if (op.failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
    }
    Spacer(Modifier.height(10.dp))

    // Last 6 months, bar chart
    val months = listOf("كانون","شباط","آذار","نيسان","أيار","حزيران","تموز","آب","أيلول","تشرين","تشرين","كانون")
    val last6 = (5 downTo 0).map { back ->
        val d = today.withDayOfMonth(1).minusMonths(back.toLong())
        val start = d.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = d.plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // monthValue runs 1 to 12, so subtracting one indexes the 12-entry label list.
        val label = months[d.monthValue - 1]
        val total = summarize(liteAll.filter { it.ts in start until end }).total
        label to total
    }
    AppCard {
        Column(Modifier.padding(14.dp)) {
            Text("آخر 6 أشهر", fontWeight = FontWeight.ExtraBold)
            // This chart gets no selected index or tap callback, unlike the seven-day chart.
            BarChart(last6.map { it.first }, last6.map { it.second }, SuccessGreen)
        }
    }

    // Top customers
    val activeLite = cur.filterNot { it.failed }
    // The grouping key is the normalized phone when it is valid, otherwise name: followed by the
    // operation name, so entries with unusable numbers still merge by name. The third value is the
    // group's first operation name, used when no stored customer matches.
    val groups: List<Triple<String, Summary, String>> =
        activeLite.groupBy { normalizeSyrianPhone(it.phone).let { p -> if (isValidSyrianPhone(p)) p else "name:${it.name}" } }
            .map { (tel, list) -> Triple(tel, summarize(list), list.first().name) }.toList()
    if (groups.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        AppCard {
            Column(Modifier.padding(14.dp)) {
                Text("الأعلى مبلغاً ($periodName)", fontWeight = FontWeight.ExtraBold)
                val top = groups.sortedByDescending { it.second.total }.take(5)
                top.forEach { (tel, summ, topName) ->
                    val c = customers.find { it.tel == tel }
                    val name = c?.name ?: topName
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(enabled = c != null) { c?.let { onOpenCustomer(it.id) } }
                            .padding(vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(name, LocalCarrierColors.current.primary, 38)
                        Spacer(Modifier.width(9.dp))
                        Column(Modifier.weight(1f)) {
                            Text(c?.name ?: topName, fontWeight = FontWeight.Bold, maxLines = 1)
                            // The debt segment is appended only when the group's debt is above
                            // zero.
                            Text("${summ.count} عملية • ${state.unitsText(summ.units)} وحدة${if (summ.debt > 0) "• دين ${state.money(summ.debt)}" else ""}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        }
                        Text(state.money(summ.total), fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }

    // Top categories — use the stored item lists (real categories)
    val catMap = LinkedHashMap<String, Pair<Int, Double>>()
    // Counted over all non-failed operations, not just the selected period, so this card does not
    // change with the period tabs.
    ops.filterNot { it.failed }.forEach { op ->
        val items = parseItems(op.itemsJson)
        if (items.isNotEmpty()) {
            items.forEach { (u, pr, total) ->
                val k = "${state.unitsText(u)} وحدة — سعر ${state.moneyPlain(pr)}"
                val prev = catMap[k] ?: (0 to 0.0)
                // The first value adds up item counts and the second adds price × count: an item
                // priced 1200 with a count of 3 adds 3 and 3600. Items whose labels format the
                // same share one key.
                catMap[k] = prev.first + total to prev.second + pr * total
            }
        } else if (op.units > 0) {
            val k = "${state.unitsText(op.units)} وحدة — سعر ${state.moneyPlain(op.price)}"
            val prev = catMap[k] ?: (0 to 0.0)
            catMap[k] = prev.first + 1 to prev.second + op.price
        }
    }
    if (catMap.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        AppCard {
            Column(Modifier.padding(14.dp)) {
                Text("أكثر الفئات استخداماً", fontWeight = FontWeight.ExtraBold)
                // Ranked by quantity sold, not by amount, and capped at five rows.
                catMap.entries.sortedByDescending { it.value.first }.take(5).forEach { (k, v) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(k, fontSize = 13.sp)
                        Text("× ${v.first} • ${state.money(v.second)}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // أنشط الساعات
    val liveOps = cur.filter { !it.failed && it.ts != null }
    // The !! cannot fail because liveOps kept only entries with a timestamp; each one is bucketed
    // by its local hour from 0 to 23.
    val byHour = liveOps.groupBy { Instant.ofEpochMilli(it.ts!!).atZone(zone).hour }
    // Each hour maps to (sales sum, operation count), and only the five hours with the largest
    // sums are kept.
    val hourData = byHour.mapValues { it.value.sumOf { o -> o.price } to it.value.size }
        .entries.sortedByDescending { it.value.first }.take(5)
    if (hourData.isNotEmpty()) {
        Spacer(Modifier.height(10.dp))
        AppCard {
            Column(Modifier.padding(14.dp)) {
                Text("أنشط الساعات", fontWeight = FontWeight.ExtraBold)
                val maxTot = hourData.maxOf { it.value.first }
                hourData.forEach { (h, dat) ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("%02d:00".format(h), Modifier.width(52.dp), fontSize = 12.sp)
                        Box(
                            Modifier.weight(1f).height(12.dp).clip(RoundedCornerShape(50))
                                .background(MaterialTheme.colorScheme.surfaceVariant),
                        ) {
                            Box(
                                Modifier.fillMaxHeight()
                                    .fillMaxWidth(if (maxTot > 0) (dat.first / maxTot).toFloat() else 0f)
                                    .background(LocalCarrierColors.current.primary),
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Text("${state.money(dat.first)} (${dat.second})", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // The period summary, the profit card and both charts are still drawn when there are no
    // operations; only the conditional cards disappear before this placeholder.
    if (ops.isEmpty()) { Spacer(Modifier.height(10.dp)); AppCard { EmptyState("لا يوجد تحليل بعد", "ابدأ بإدخال عمليات من لوحة التحكم.") } }
}

/**
 * Returns one (units, price, count) triple per JSON object in the array, keeping only positive
 * counts.
 */
fun parseItems(itemsJson: String?): List<Triple<Double, Double, Int>> {
    // An empty result makes callers fall back to the operation's own units and price.
    if (itemsJson.isNullOrBlank()) return emptyList()
    // Malformed JSON or a non-object element throws, and the whole list is discarded, not just the
    // bad entry.
    return try {
        val arr = JSONArray(itemsJson)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // The count is "sent" when present, otherwise "total" (default 1).
            val cnt = o.optInt("total", 1).let { t -> if (o.has("sent")) o.optInt("sent", t) else t }
            // Units and price are read as strings and converted through parseNum.
            Triple(parseNum(o.optString("u")), parseNum(o.optString("p")), cnt)
        }.filter { it.third > 0 }
    } catch (_: Exception) { emptyList() }
}
