/*
 * Renders the operations log: it collects operations, customers and payments from AppState,
 * narrows the operations by carrier, status and search text, and totals the rows that did not
 * fail. LogScreenContent draws the list and receives setter lambdas that write back into the state
 * remembered here. Each non-null or true state value opens one dialog: summary, partial payment,
 * edit, manual entry or delete-all. Writes go through state.io and feedback goes through
 * state.showToast.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elnotro.syriatelpay.core.fuzzyNameScore
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.core.toLatinDigits
import com.elnotro.syriatelpay.data.OperationEntity

// Log screen: filters the operations by carrier, status and search text, shows the totals,
// the list and its dialogs.
@Composable fun LogScreen(state: AppState,onRetransfer:(String)->Unit){
val context = LocalContext.current
val scope = rememberCoroutineScope()
val ops by state.operations.collectAsState()
val allCustomers by state.customers.collectAsState()
val allPayments by state.payments.collectAsState()
// partialOf, sel and showEdit each hold the operation whose dialog is open, and setting one back
// to null closes that dialog.
var partialOf by remember{mutableStateOf<OperationEntity?>(null)}
var search by remember{mutableStateOf("")}
var statusFilter by remember{mutableStateOf("all")} // all | debt | paid | failed | unknown
// A null carrier filter matches every carrier.
var carrierFilter by remember{mutableStateOf<String?>(null)}
var sel by remember{mutableStateOf<OperationEntity?>(null)}
var showEdit by remember { mutableStateOf<OperationEntity?>(null) }
var confirmDeleteAll by remember { mutableStateOf(false) }
var showManual by remember { mutableStateOf(false) }
var menuOpen by remember { mutableStateOf(false) }

// The filter is recomputed only when ops or one of the three filters changes. A search matches
// when the fuzzy name score reaches 45, when the phone contains the search converted to Latin
// digits, when the note contains it ignoring case, or when the date string contains it. The
// "unknown" status does not exclude failed rows.
val filtered = remember(ops,search,statusFilter,carrierFilter){ ops.filter { op ->
    (carrierFilter == null || op.carrier == carrierFilter) &&
    when(statusFilter){ "failed" -> op.failed; "unknown" -> op.status == "UNKNOWN"; "debt" -> op.debt && !op.failed; "paid" -> !op.debt && !op.failed; else -> true } &&
    (search.isBlank() || fuzzyNameScore(op.name, search) >= 45 || op.phone.contains(search.toLatinDigits()) || op.note.contains(search, true) || op.dateStr.contains(search))
} }
// The totals are not remembered and are recomputed on every recomposition. For prices 10 (debt),
// 20 (paid) and 5 (failed), total is 30 and debt is 10.
val ok = filtered.filter { !it.failed }
val total = ok.sumOf { it.price }
val units = ok.sumOf { it.units }
val debt = ok.filter { it.debt }.sumOf { it.price }
val totals = state.profitTotals(ok)

LazyColumn(Modifier.fillMaxSize().padding(horizontal=12.dp), contentPadding=PaddingValues(bottom=24.dp), verticalArrangement=Arrangement.spacedBy(4.dp)) {
    LogScreenContent(filtered,state,ops,allCustomers,allPayments,total,debt,totals,context,scope,onRetransfer,
        search,{search=it},statusFilter,{statusFilter=it},carrierFilter,{carrierFilter=it},menuOpen,{menuOpen=it},
        {sel=it},{showEdit=it},{partialOf=it},{showManual=true},{confirmDeleteAll=true})
}
// A delegated var cannot be smart-cast, so the null check is followed by !!.
if(sel!=null){OperationSummaryDialog(state,sel!!){sel=null}}

// Partial payment dialog for the customer linked to this operation.
partialOf?.let { op ->
    val cust = allCustomers.firstOrNull { it.tel==op.phone || it.id==op.customerId }
    // With no matching customer, the amount owed is just this operation's price. Otherwise it is
    // the opening balance plus the debt operations minus the non-purchase payments. For example,
    // 100 + 50 - 30 gives 120, and a purchase of 20 makes it 140, floored at 0.
    val rem = if (cust == null) op.price else {
        val custOps = ops.filter { !it.failed && (it.phone == cust.tel || it.customerId == cust.id) }
        val custPays = allPayments.filter { it.customerId == cust.id }
        val balance = cust.openingBalance + custOps.filter { it.debt }.sumOf { it.price } - custPays.filter { !it.isPurchase }.sumOf { it.amount }
        // Purchases are added back onto what is still owed.
        (balance + custPays.filter { it.isPurchase }.sumOf { it.amount }).coerceAtLeast(0.0)
    }
    // Keyed on op.id so that both fields reset when another operation's dialog opens.
    var paid by remember(op.id){ mutableStateOf("") }
    var note by remember(op.id){ mutableStateOf("") }
    AlertDialog({partialOf=null},confirmButton={
        Button({
            val m = state.moneyFromInput(paid.parseNum())
            when {
                m <= 0.0 -> state.showToast("أدخل مبلغاً أكبر من صفر", true)
                else -> {
                    state.io { state.addPartialPayment(cust, op, m, note.trim()) }
                    // The remainder in the toast comes from the local rem and not from saved data,
                    // and it is floored at 0.
                    state.showToast("تم تسجيل الدفعة، المتبقي ${state.money((rem - m).coerceAtLeast(0.0))}")
                    partialOf = null
                }
            }
        }){Text("تأكيد")}
    },dismissButton={TextButton({partialOf=null}){Text("إلغاء")}},
    title={Text("تحصيل دفعة جزئية")},
    text={Column(verticalArrangement=Arrangement.spacedBy(4.dp)){
        Text((op.name.ifBlank { op.phone }),fontWeight=FontWeight.Bold)
        // The "after payment" preview appears only once a positive amount is typed.
        val after = paid.parseNum().takeIf { it > 0.0 }?.let { " • بعد الدفع: ${state.money((rem - state.moneyFromInput(it)).coerceAtLeast(0.0))}" } ?: ""
        Text("الدين المتبقي: ${state.money(rem)}$after",color=WarningAmber,fontWeight=FontWeight.Bold)
        AppField(paid,{paid=it},"المبلغ المدفوع (${state.currencyLabel})",keyboardType=KeyboardType.Decimal)
        AppField(note,{note=it},"ملاحظة")
    }},shape=RoundedCornerShape(20.dp),containerColor=MaterialTheme.colorScheme.surface)
}
showEdit?.let { OperationEditDialog(state, it) { showEdit = null } }
if (showManual) ManualOperationDialog(state) { showManual = false }
// Confirming deletes every operation, and the trailing lambda clears confirmDeleteAll.
if (confirmDeleteAll) ConfirmDialog("حذف كل السجل", "سيتم حذف كل العمليات (${ops.size}) نهائياً. الزبائن والفئات لا تُحذف. هل أنت متأكد؟", "حذف الكل", { state.io { state.deleteAllOperations() }; state.showToast("تم حذف السجل") }) { confirmDeleteAll=false }
}
