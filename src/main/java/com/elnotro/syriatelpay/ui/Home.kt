/*
 * Builds the home dashboard from the operations and customers that AppState exposes. Stored
 * operations become OpLite values, which the summary helpers turn into today and month totals,
 * while today's profit and total outstanding debt come straight from the entities. These figures
 * feed stat cards and two collapsible summaries in a lazy column, followed by the first twelve
 * operations. Row actions only store their target operation in one of three local holders.
 * Whenever a holder is non-null, its edit, note or delete dialog is shown after the list, and a
 * dialog closes by resetting its holder to null.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.OpLite
import com.elnotro.syriatelpay.core.inRange
import com.elnotro.syriatelpay.core.opsInRange
import com.elnotro.syriatelpay.core.parseLogTs
import com.elnotro.syriatelpay.core.periodRange
import com.elnotro.syriatelpay.core.summarize
import com.elnotro.syriatelpay.data.OperationEntity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import com.elnotro.syriatelpay.core.Summary
import com.elnotro.syriatelpay.core.categoryProfitBreakdown
import com.elnotro.syriatelpay.core.fmt
import com.elnotro.syriatelpay.core.growthPercent
import com.elnotro.syriatelpay.core.isPurchaseCostScaleSuspicious
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.normalizePurchaseCost
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.core.previousPeriodRange
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.input.KeyboardType
import com.elnotro.syriatelpay.core.Carrier

/**
 * The timestamp comes from parseLogTs over dateStr, timeStr and ts, so the period filters below
 * work on the parsed time rather than the raw field.
 */
fun OperationEntity.toLite() = OpLite(parseLogTs(dateStr, timeStr, ts), price, units, debt, failed, phone, name)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    state: AppState,
    onNewTransfer: () -> Unit,
    onBalance: () -> Unit,
    onAddCustomer: () -> Unit,
    onOpenOperation: (OperationEntity) -> Unit,
    onOpenCustomer: (Long) -> Unit,
    onClose: () -> Unit = {}
) {
    val ops by state.operations.collectAsState()
    // Reading these during composition makes them dependencies when they are Compose state, so a
    // change re-runs this whole function; the customers value itself is discarded.
    state.customers.collectAsState()
    state.uiTick; state.hideMoney
    // Taken again on every recomposition, so the today and month ranges follow the clock whenever
    // the screen recomposes.
    val now = System.currentTimeMillis()
    // The OpLite conversion is cached and redone only when the operation list changes, but the
    // summaries below are recomputed on every pass.
    val lite = remember(ops) { ops.map { it.toLite() } }
    val monthExpanded = remember { mutableStateOf(false) }
    val today = summarize(opsInRange(lite, periodRange("today", now)))
    val mon = summarize(opsInRange(lite, periodRange("month", now)))
    // Filters entities on the parsed timestamp, as the summaries above do.
    val todayProfit = state.profitTotals(ops.filter { inRange(it.toLite().ts, periodRange("today", now)) })
    // Covers all time, with no period filter. For example, unfailed debt operations of 5000 and
    // 3000 plus a failed debt of 2000 give 8000.
    val outstandingDebt = ops.filter { !it.failed && it.debt }.sumOf { it.price }
    // Each holder keeps the operation its dialog targets, and null means the dialog is closed.
    val editing = remember { mutableStateOf<OperationEntity?>(null) }
    val notingItem = remember { mutableStateOf<OperationEntity?>(null) }
    val deleting = remember { mutableStateOf<OperationEntity?>(null) }
    val showAnalysis = remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // ملخص اليوم: مطوي افتراضياً
        item(contentType = "summary") {
            // Remembered inside the lazy item, so the expanded flag can reset when the item leaves
            // composition; the month flag is hoisted to the screen.
            val summaryExpanded = remember { mutableStateOf(false) }
            PeriodSummaryAccordion("ملخص اليوم", today, state, expanded = summaryExpanded.value,
                onToggle = { summaryExpanded.value = !summaryExpanded.value })
        }
        item(contentType = "spacer") { Spacer(Modifier.height(2.dp)) }

        item(contentType = "actions") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                // The three buttons share width equally through weight(1f).
                Button(onNewTransfer, Modifier.weight(1f)) { pIcon("plus", 17.dp, 2.3f);Space(8.dp); Text("معاملة جديدة") }
                Button(onBalance, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.tertiary)) { pIcon("balance", 17.dp, 2.3f);Space(8.dp); Text("الرصيد") }
                OutlinedButton(onAddCustomer, Modifier.weight(1f)) { pIcon("userplus", 17.dp, 2.3f);Space(8.dp); Text("عميل جديد") }
            }
        }
        item(contentType = "balances") { BalanceCards(state) }

        item(contentType = "row") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                StatCard("العمليات الناجحة — اليوم", "${today.count}", Modifier.weight(1f), MaterialTheme.colorScheme.primary)
                StatCard("إجمالي الديون", state.moneyPlain(outstandingDebt, false), Modifier.weight(1f), MaterialTheme.colorScheme.error)
            }
        }

        item(contentType = "row") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                StatCard("الأرباح — اليوم", todayProfit.net?.let { state.moneyPlain(it, true) } ?: "—", Modifier.weight(1f), MaterialTheme.colorScheme.primary,
                    right = { Text("ربح فقط • لا يشمل رأس المال", fontSize = 10.sp, color = MutedColor) })
                // The subtitle shows the failed count beside the total.
                StatCard("معاملات اليوم", "${today.count + today.failedCount}", Modifier.weight(1f), MaterialTheme.colorScheme.error,
                    right = { Text("${today.failedCount} فاشلة", fontSize = 10.sp, color = MutedColor) })
            }
        }

        // ملخص الشهر تحت البطاقات: مطوي افتراضياً
        item(contentType = "summary") {
            // The title embeds the month's operation count, so it updates even while the section
            // is collapsed.
            PeriodSummaryAccordion("ملخص الشهر (${mon.count} عملية)", mon, state, expanded = monthExpanded.value,
                onToggle = { monthExpanded.value = !monthExpanded.value })
        }
        item(contentType = "spacer") { Spacer(Modifier.height(2.dp)) }
        item(contentType = "title") {
            Row(verticalAlignment = Alignment.CenterVertically) { pIcon("history", 15.dp, 2.3f); Space(6.dp); Text("آخر العمليات", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold) }
        }
        // An empty list shows a hint in place of rows, and the header above still appears.
        if (ops.isEmpty()) item(contentType = "info") { InfoText("لا توجد عمليات — اضغط «معاملة جديدة» لبدء تحويل SYRIATEL CASH الأول، أو استورد سجلّك من «ميزات إضافية».") }
        else items(items = ops.take(12), key = { it.id }, contentType = { "op" }) { o ->
            RecentOperationActions(state, o, onOpenOperation, editing, notingItem, deleting)()
        }
        // التحليل الكامل: مخفي حتى يضغط المستخدم زر العرض
        item(contentType = "toggle") { AnalysisToggleItem(showAnalysis)(this) }
        if (showAnalysis.value) item(contentType = "analysis") { AnalysisSectionItem(state, onOpenCustomer, state.operations.collectAsState())(this) }
    }

    // The edit dialog is handed the same onClose reset used by the other holders.
    editing.value?.let { e -> OperationEditDialog(state, e, onDismiss = { editing.value = null }) }
    notingItem.value?.let { noteTarget ->
        val draft = remember(noteTarget.id) { mutableStateOf(noteTarget.note) }
        AlertDialog(onDismissRequest = { notingItem.value = null }, title = { Text("ملاحظة") },
            text = { AppField(draft.value, { draft.value = it }, "ملاحظة", singleLine = false, minLines = 2) }, shape = RoundedCornerShape(20.dp), containerColor = MaterialTheme.colorScheme.surface,
            confirmButton = { Button({ state.io { updateOperationNote(state, noteTarget, draft) }; state.showToast("تم حفظ الملاحظة"); notingItem.value = null }) { Text("حفظ") } },
            dismissButton = { TextButton({ notingItem.value = null }) { Text("إلغاء") } })
    }
    // The confirmation text names the operation and its formatted price. On confirm, the row is
    // removed by id through state.io, and the holder is cleared either way.
    deleting.value?.let { delTarget ->
        ConfirmDialog("حذف العملية", "حذف عملية ${delTarget.name} (${state.moneyPlain(delTarget.price)}) نهائياً؟", "حذف",
            onConfirm = { state.io { deleteOperation(state, delTarget) }; state.showToast("تم حذف العملية"); deleting.value = null },
            onDismiss = { deleting.value = null })
    }
}

/*
 * Renders one stored operation as a tappable card for a list, tinted by carrierTint from its
 * carrier and phone. The failed and debt flags pick one colour scheme, gray, red or green, that
 * the avatar, amount and badge share. Units and price are formatted through AppState, and a note
 * strip is added under the main row when the operation has one.
 */
// Draws one operation as a card with an avatar, the party's name and phone,
// the carrier chip, the amount and a status badge.
@Composable
fun OperationRow(state: AppState, op: OperationEntity, onClick: () -> Unit) {
    AppCard(
        onClick = onClick,
        containerColor = carrierTint(op.carrier, op.phone),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar label falls back to the phone when the name is blank. Failed is checked
            // before debt, so a failed debt still shows gray.
            Avatar(
                op.name.ifBlank { op.phone },
                if (op.failed) Color.Gray else if (op.debt) SyriatelRed else SuccessGreen,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column whatever width the avatar and amount column leave, so a
            // long name is cut to one line instead of pushing the amount off the card.
            Column(Modifier.weight(1f)) {
                // The title falls back from name to phone, then to a dash when both are blank.
                Text(
                    op.name.ifBlank { op.phone.ifBlank { "—" } },
                    fontWeight = FontWeight.ExtraBold,
                    textDecoration = if (op.failed) TextDecoration.LineThrough else null,
                    maxLines = 1,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(op.phone, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    CarrierChip(op.carrier, op.phone)
                }
                // This reads as the unit count and the word for units, then the date and time, for
                // example "50 وحدة • date time".
                Text(
                    "${state.unitsText(op.units)} وحدة • ${op.dateStr} ${op.timeStr}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // The price uses the same failed, then debt, then green order as the avatar
                // colour.
                Text(
                    state.moneyPlain(op.price),
                    color = if (op.failed) Color.Gray else if (op.debt) SyriatelRed else SuccessGreen,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                    textDecoration = if (op.failed) TextDecoration.LineThrough else null,
                )
                // The first matching case wins: failed, then status "UNKNOWN" (unconfirmed), then
                // debt (owed), else collected. A failed operation with status UNKNOWN therefore
                // reads as failed.
                StatusBadge(
                    when {
                        op.failed -> "فاشلة"
                        op.status == "UNKNOWN" -> "غير مؤكدة"
                        op.debt -> "دين"
                        else -> "مقبوض"
                    },
                    when {
                        // The tint ignores status, so an unconfirmed operation is tinted green or
                        // red by its debt flag alone.
                        op.failed -> Color.Gray.copy(alpha = 0.18f)
                        !op.debt -> SuccessGreen.copy(alpha = 0.14f)
                        else -> Color(0xFFC62828).copy(alpha = 0.13f)
                    },
                    if (op.failed) Color.Gray else if (op.debt) Color(0xFFC62828) else SuccessGreen,
                )
            }
        }
        // Whitespace-only notes are skipped. Others are trimmed and shown full width below the
        // row, cut after two lines with an ellipsis.
        if (op.note.isNotBlank()) {
            Text(
                op.note.trim(),
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Builds the analysis screen as a stack of cards, all recomputed on each recomposition from the
 * operation list passed in and from the categories and customers flows on AppState. The operations
 * are projected once per list into lite records. The selected period's range filters them for the
 * summary, the top customers and the busiest hours. The profit card and the day details use the
 * full entities instead, and the seven-day and six-month charts slice the lite list by local-zone
 * day and month boundaries. parseItems turns an operation's stored JSON item list into (units,
 * price, count) triples, which feed both the profit breakdown and the category ranking.
 */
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
    val periodState = remember { mutableStateOf("week") }
    var period by periodState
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
    // The overview grid of the same period: averages, best day, cost and net, failed and undated.
    AppCard { with(AnalysisOverviewContent(now, liteAll, cur, periodName, state, curSummary, ops, growth, prevTotal, periodState, curRange)) { invoke() } }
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
            items.forEach { (u, pr, count) ->
                val k = "${state.unitsText(u)} وحدة — سعر ${state.moneyPlain(pr)}"
                val prev = catMap[k] ?: (0 to 0.0)
                // The first value adds up item counts and the second adds price × count: an item
                // priced 1200 with a count of 3 adds 3 and 3600. Items whose labels format the
                // same share one key.
                catMap[k] = prev.first + count to prev.second + pr * count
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

/*
 * Builds a grid of balance tiles, one for each carrier/profile pair that AppState allows to be
 * shown, with two tiles per row. Each tile shows the stored balance and when it was saved, and has
 * a refresh button. Tapping a tile stores its pair in the local `selected` state, which opens an
 * edit dialog prefilled from settings. Saving is handed to BalanceEditConfirm along with a
 * callback that clears the selection. Refresh calls refreshBalance, and `state.balanceBusyKey`
 * decides which tile shows a spinner.
 */
// Balance tiles for each visible carrier/profile pair, plus a dialog to edit the stored balance.
@Composable fun BalanceCards(state: AppState, onClick:()->Unit={}) {
    // Read so the cards recompose when the tick or the hide-money flag changes.
    val tick=state.uiTick; val hide=state.hideMoney
    // Null means no dialog is open. A pair of carrier key and profile key, such as ("MTN",
    // "BILLS"), opens the editor for that tile.
    var selected by remember { mutableStateOf<Pair<String,String>?>(null) }
    // Each Triple holds a profile key, its Arabic title and a short code that goes into section
    // ids.
    val profiles=listOf(Triple("UNITS","مسبق الدفع","pre"),Triple("BILLS","لاحق الدفع","post"))
    val carriers=listOf(Triple("SYRIATEL","سيرياتل","syr"),Triple("MTN","MTN","mtn"))
    // Joins the carrier code and profile code into ids like "syr_pre" or "mtn_post" and keeps a
    // profile only when showSection returns true for that id. Results are ordered by carrier and
    // then by profile, so if only syr_pre and mtn_post are visible, you get two rows:
    // SYRIATEL/UNITS and then MTN/BILLS.
    val rows=carriers.flatMap { (key,label,code)->profiles.filter { state.showSection("${code}_${it.third}") }.map { Triple(key,label,it.first to it.second) } }
    Column(verticalArrangement=Arrangement.spacedBy(8.dp)) {
        Row(modifier=Modifier.fillMaxWidth(), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) {
            Text("أرصدة خطوطك", modifier=Modifier.weight(1f), fontWeight=FontWeight.ExtraBold, fontSize=16.sp)
        }
        // With three visible tiles, chunked(2) gives [[a,b],[c]], so the last row holds a single
        // tile.
        rows.chunked(2).forEach { pair ->
            Row(horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.Top) {
                pair.forEach { (carrier,carrierTitle,profile) ->
                    val (profileKey,profileTitle)=profile
                    val isMtn=carrier=="MTN"; val text=if(isMtn) Color(0xFF212121) else Color.White
                    // A tile counts as busy only when balanceBusyKey equals exactly
                    // "carrier:profile", for example "SYRIATEL:UNITS".
                    val updated=state.settings.balanceInfo(carrier,profileKey); val busy=state.balanceBusyKey=="$carrier:$profileKey"
                    // The whole tile opens the editor. The refresh circle inside it has its own
                    // click handler.
                    Box(modifier=Modifier.weight(1f).height(104.dp).clip(RoundedCornerShape(20.dp)).background(brush=Brush.linearGradient(if(isMtn) listOf(MtnYellow,Color(0xFFFFD54F)) else listOf(SyriatelDarkRed,Color(0xFFE53935)))).clickable { selected=carrier to profileKey }.padding(horizontal=13.dp,vertical=11.dp), contentAlignment=Alignment.TopStart) {
                        Column(modifier=Modifier.fillMaxSize(), verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.Start) {
                            Row(verticalAlignment=Alignment.CenterVertically) {
                                Text("${if(isMtn) "🟡" else "🔴"} $carrierTitle • $profileTitle", modifier=Modifier.weight(1f), maxLines=1, color=text, fontWeight=FontWeight.Bold, fontSize=12.sp)
                                // Clicks are disabled while busy, so this tile cannot start a
                                // second refresh until the busy key changes. The icon carries the
                                // word "تحديث", as every icon button does.
                                Box(modifier=Modifier.height(30.dp).clip(CircleShape).border(1.5.dp,text,CircleShape).clickable(enabled=!busy) { refreshBalance(state, carrier, profileKey) }.padding(horizontal=8.dp), contentAlignment=Alignment.Center) { if(busy) CircularProgressIndicator(modifier=Modifier.size(15.dp),strokeWidth=2.dp,color=text) else Row(verticalAlignment=Alignment.CenterVertically) { AppIcon("refresh",modifier=Modifier.size(17.dp),color=text); Text("تحديث", color=text, fontWeight=FontWeight.Bold, fontSize=11.sp) } }
                            }
                            Spacer(Modifier.weight(1f))
                            Text(updated.value?.let{state.balanceText(it)}?:"غير معروف", maxLines=1, color=text, fontWeight=FontWeight.Black, fontSize=21.sp)
                            // A stored value with ts 0 shows only the unit label. A positive ts
                            // adds the saved date and time.
                            Text(if(updated.value==null) "اضغط للإدخال" else "وحدة"+if(updated.ts>0)"• ${state.dateStr(updated.ts)} ${state.timeStr(updated.ts)}" else "", maxLines=1, color=text.copy(alpha=0.85f), fontSize=10.sp)
                        }
                    }
                }
                // A lone tile in the last row gets a weighted spacer beside it, so it stays half
                // width instead of stretching across the row.
                if(pair.size==1) Spacer(Modifier.weight(1f))
            }
        }
    }
    selected?.let { (carrier,profile)->
        val input=remember(carrier,profile) { mutableStateOf(state.settings.balanceInfo(carrier,profile).value?.let { state.balanceInput(it) }.orEmpty()) }
        // Dismissing the dialog, pressing cancel, or running the confirm callback each set
        // `selected` to null, which removes the dialog on the next recomposition.
        AlertDialog(onDismissRequest={selected=null}, confirmButton={BalanceEditConfirm(input, state, carrier, profile, { selected = null })}, dismissButton={TextButton(onClick={selected=null}){Text("إلغاء")}}, title={Text("تعديل الرصيد الحالي")}, text={Column { Text("${if(carrier=="MTN") "MTN" else "سيرياتل"} — ${if(profile=="BILLS") "لاحق الدفع" else "مسبق الدفع"}", fontWeight=FontWeight.Bold); Spacer(Modifier.height(8.dp)); AppField(input.value,{input.value=it},"الرصيد الحالي (وحدة)",keyboardType=KeyboardType.Decimal) }}, shape=RoundedCornerShape(20.dp), containerColor=MaterialTheme.colorScheme.surface)
    }
}

// Stores the typed balance for the tile's carrier and profile, converted from the display scale.
@Composable fun BalanceEditConfirm(input: MutableState<String>, state: AppState, carrier: String, profile: String, onDone: () -> Unit) {
    TextButton(onClick={ state.settings.setBalance(carrier, profile, state.balanceFromInput(parseNum(input.value))); state.showToast("تم حفظ الرصيد"); onDone() }) { Text("حفظ") }
}

// Asks the carrier for the tile's balance by USSD; the stored value and the busy key update from the reply.
fun refreshBalance(state: AppState, carrier: String, profileKey: String) = state.balanceInquiry(Carrier.valueOf(carrier), profileKey)
