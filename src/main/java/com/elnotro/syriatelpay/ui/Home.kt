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
    // Filters entities on their raw ts field, whereas the summaries above use the parsed
    // timestamp.
    val todayProfit = state.profitTotals(ops.filter { inRange(it.ts, periodRange("today", now)) })
    // Covers all time, with no period filter. For example, unfailed debt operations of 5000 and
    // 3000 plus a failed debt of 2000 give 8000.
    val outstandingDebt = ops.filter { !it.failed && it.debt }.sumOf { it.price }
    // Each holder keeps the operation its dialog targets, and null means the dialog is closed.
    val editing = remember { mutableStateOf<OperationEntity?>(null) }
    val notingItem = remember { mutableStateOf<OperationEntity?>(null) }
    val deleting = remember { mutableStateOf<OperationEntity?>(null) }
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

        item(contentType = "row") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                StatCard("العمليات الناجحة — اليوم", "${today.ok}", Modifier.weight(1f), MaterialTheme.colorScheme.primary)
                StatCard("إجمالي الديون", state.moneyPlain(outstandingDebt, false), Modifier.weight(1f), MaterialTheme.colorScheme.error)
            }
        }

        item(contentType = "row") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                StatCard("الأرباح — اليوم", state.moneyPlain(todayProfit.profit, true), Modifier.weight(1f), MaterialTheme.colorScheme.primary,
                    right = { Text("ربح فقط • لا يشمل رأس المال", fontSize = 10.sp, color = MutedColor) })
                // The subtitle shows the failed count beside the total.
                StatCard("معاملات اليوم", "${today.total}", Modifier.weight(1f), MaterialTheme.colorScheme.error,
                    right = { Text("${today.fail} فاشلة", fontSize = 10.sp, color = MutedColor) })
            }
        }

        // ملخص الشهر تحت البطاقات: مطوي افتراضياً
        item(contentType = "summary") {
            // The title embeds the month's operation count, so it updates even while the section
            // is collapsed.
            PeriodSummaryAccordion("ملخص الشهر (${mon.total} عملية)", mon, state, expanded = monthExpanded.value,
                onToggle = { monthExpanded.value = !monthExpanded.value })
        }
        item(contentType = "spacer") { Spacer(Modifier.height(2.dp)) }
        item(contentType = "title") {
            Row(verticalAlignment = Alignment.CenterVertically) { pIcon("history", 15.dp, 2.3f); Space(6.dp); Text("آخر العمليات", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold) }
        }
        // An empty list shows a hint in place of rows, and the header above still appears.
        if (ops.isEmpty()) item(contentType = "info") { InfoText("لا توجد عمليات — اضغط «معاملة جديدة» لبدء تحويل SYRIATEL CASH الأول، أو استورد سجلّك من «ميزات إضافية».") }
        else items(items = ops.take(12), key = { it.id }, contentType = { "op" }) { o ->
            OperationRowHome(o,
                onOpen = { onOpenOperation(o) },
                onEdit = { editing.value = o },
                onAddNote = { notingItem.value = o },
                onDelete = { deleting.value = o })
        }
    }

    // The edit dialog is handed the same onClose reset used by the other holders.
    editing.value?.let { e -> OperationEditDialog(state, e, onClose = { editing.value = null }) }
    notingItem.value?.let { noteTarget ->
        val draft = remember(noteTarget.id) { mutableStateOf(noteTarget.note) }
        AlertDialog(onDismissRequest = { notingItem.value = null }, title = { Text("ملاحظة") },
            text = { AppField(draft.value, { draft.value = it }, "ملاحظة", singleLine = false, minLines = 2) }, shape = RoundedCornerShape(20.dp), containerColor = MaterialTheme.colorScheme.surface,
            confirmButton = { Button({ state.io { state.db.logOperationDao().setNoteById(noteTarget.id, draft.value.trim()) }; state.showToast("تم حفظ الملاحظة"); notingItem.value = null }) { Text("حفظ") } },
            dismissButton = { TextButton({ notingItem.value = null }) { Text("إلغاء") } })
    }
    // The confirmation text names the operation and its formatted price. On confirm, the row is
    // removed by id through state.io, and the holder is cleared either way.
    deleting.value?.let { delTarget ->
        ConfirmDialog("حذف العملية", "حذف عملية ${delTarget.name} (${state.moneyPlain(delTarget.price)}) نهائياً؟", "حذف",
            onConfirm = { state.io { state.db.logOperationDao().deleteById(delTarget.id) }; state.showToast("تم حذف العملية"); deleting.value = null },
            onDismiss = { deleting.value = null })
    }
}
