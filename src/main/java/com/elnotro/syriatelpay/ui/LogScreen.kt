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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.capPhoneInput
import com.elnotro.syriatelpay.core.carrierForPhone
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import com.elnotro.syriatelpay.export.Exporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
            val m = state.moneyFromInput(parseNum(paid))
            when {
                m <= 0.0 -> state.showToast("أدخل مبلغاً أكبر من صفر", true)
                else -> {
                    state.io { saveLogPayment(state, cust, op, m, note.trim()) }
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
        val after = parseNum(paid).takeIf { it > 0.0 }?.let { " • بعد الدفع: ${state.money((rem - state.moneyFromInput(it)).coerceAtLeast(0.0))}" } ?: ""
        Text("الدين المتبقي: ${state.money(rem)}$after",color=WarningAmber,fontWeight=FontWeight.Bold)
        AppField(paid,{paid=it},"المبلغ المدفوع (${state.currencyLabel})",keyboardType=KeyboardType.Decimal)
        AppField(note,{note=it},"ملاحظة")
    }},shape=RoundedCornerShape(20.dp),containerColor=MaterialTheme.colorScheme.surface)
}
showEdit?.let { OperationEditDialog(state, it) { showEdit = null } }
if (showManual) ManualOperationDialog(state) { showManual = false }
// Confirming deletes every operation, and the trailing lambda clears confirmDeleteAll.
if (confirmDeleteAll) ConfirmDialog("حذف كل السجل", "سيتم حذف كل العمليات (${ops.size}) نهائياً. الزبائن والفئات لا تُحذف. هل أنت متأكد؟", "حذف الكل", { state.io { clearLogOperations(state) }; state.showToast("تم حذف السجل") }) { confirmDeleteAll=false }
}

/*
 * LogScreenContent is the builder that fills a
 * LazyListScope with the log screen's rows. The builder only decides which items appear and in
 * what order, and passes its states through unchanged to the item composables. The order is fixed:
 * a header, an empty placeholder when the operations list is empty, one keyed row per operation, a
 * payments section, and a footer when allOperations is non-empty.
 * A non-empty list gets the section title with its count in place of the placeholder.
 */
internal fun LazyListScope.LogScreenContent(
    operations: List<OperationEntity>,
    state: AppState,
    allOperations: List<OperationEntity>,
    customers: List<CustomerEntity>,
    payments: List<PaymentEntity>,
    total: Double,
    debt: Double,
    totals: AppState.ProfitTotals,
    context: Context,
    scope: CoroutineScope,
    onRetransfer: (String) -> Unit,
    search: String,
    onSearch: (String) -> Unit,
    statusFilter: String,
    onStatusFilter: (String) -> Unit,
    carrierFilter: String?,
    onCarrierFilter: (String?) -> Unit,
    menuOpen: Boolean,
    onMenuOpen: (Boolean) -> Unit,
    onSummary: (OperationEntity) -> Unit,
    onEdit: (OperationEntity) -> Unit,
    onPartial: (OperationEntity) -> Unit,
    onManual: () -> Unit,
    onDeleteAll: () -> Unit,
) {
    val lazyColumn = this
    lazyColumn.item {
        LogScreenHeaderItem(
            state, operations, total, debt, totals, context, scope, search, onSearch, statusFilter, onStatusFilter,
            carrierFilter, onCarrierFilter, menuOpen, onMenuOpen, onManual, onDeleteAll
        )
    }
    // The placeholder is chosen from operations but is given allOperations, so it can tell an
    // empty list apart from one that has only been narrowed.
    if (operations.isEmpty()) {
        lazyColumn.item {
            with(LogEmptyStateItem(rememberUpdatedState(allOperations))) { Content() }
        }
    } else {
        lazyColumn.item {
            OperationsSectionTitle(operations)
        }
    }
    // Keying by id keeps each row's remembered state attached to the same operation across deletes
    // or reordering, and LazyColumn rejects duplicate keys, so ids must be unique.
    val includeId: (OperationEntity) -> Any = { it.id }
    // A null content type puts every operation row in a single reuse pool.
    val operationContentType: (OperationEntity) -> Any? = { null }
    lazyColumn.items(
        count = operations.size, key = { i: Int ->
                includeId(operations[i])
            }, contentType = { i: Int ->
                operationContentType(operations[i])
            }, itemContent = { i: Int ->
                OperationItemContent(operations, state, onSummary, onRetransfer, onEdit, onPartial)(this, i)
            })
    // Up to 20 non-purchase payments, in descending order
    val listOfPayment = payments.filter {
        !it.isPurchase
    }.sortedWith(PaymentTsDescending())
        .take(20)
    // The section header and its rows are emitted together, so a header never appears without
    // payments under it.
    if (listOfPayment.isNotEmpty()) {
        lazyColumn.item {
            LogScreenPaymentsHeaderItem()
        }
        // With the prefix, a payment with id 5 gets the key "logpay5", which differs from an
        // operation keyed by its bare id 5 in the same list.
        val includePaymentId: (PaymentEntity) -> Any = {
            "logpay${it.id}"
        }
        val paymentContentType: (PaymentEntity) -> Any? = { null }
        lazyColumn.items(
            count = listOfPayment.size, key = { i: Int ->
                    includePaymentId(listOfPayment[i])
                }, contentType = { i: Int ->
                    paymentContentType(listOfPayment[i])
                }, itemContent = { i: Int ->
                    val payment = listOfPayment[i]
                    AppCard { PaymentRow(state, payment, customers.find { it.id == payment.customerId }) }
                })
    }
    // This checks allOperations rather than operations, so the footer stays visible even when
    // operations is empty but allOperations has entries.
    if (allOperations.isNotEmpty()) {
        lazyColumn.item {
            LogDeleteAllButton(onDeleteAll)
        }
    }
}

// The log's header: title and menu, search, the status and carrier filters and the totals of the
// rows shown. The menu exports the shown rows, adds a manual operation or asks to delete the log.
@Composable
private fun LogScreenHeaderItem(
    state: AppState,
    operations: List<OperationEntity>,
    total: Double,
    debt: Double,
    totals: AppState.ProfitTotals,
    context: Context,
    scope: CoroutineScope,
    search: String,
    onSearch: (String) -> Unit,
    statusFilter: String,
    onStatusFilter: (String) -> Unit,
    carrierFilter: String?,
    onCarrierFilter: (String?) -> Unit,
    menuOpen: Boolean,
    onMenuOpen: (Boolean) -> Unit,
    onManual: () -> Unit,
    onDeleteAll: () -> Unit,
) {
    val statuses = listOf("all", "debt", "paid", "failed", "unknown")
    val carriers = listOf(null, "SYRIATEL", "MTN")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("سجل العمليات", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            Box {
                TextButton({ onMenuOpen(true) }) { Text("المزيد ⋮") }
                DropdownMenu(menuOpen, { onMenuOpen(false) }) {
                    DropdownMenuItem({ Text("تصدير PDF") }, { onMenuOpen(false); scope.launch(Dispatchers.IO) { exportLog(context, state, operations, pdf = true) } })
                    DropdownMenuItem({ Text("تصدير Excel") }, { onMenuOpen(false); scope.launch(Dispatchers.IO) { exportLog(context, state, operations, pdf = false) } })
                    DropdownMenuItem({ Text("عملية يدوية") }, { onMenuOpen(false); onManual() })
                    DropdownMenuItem({ Text("حذف كل السجل") }, { onMenuOpen(false); onDeleteAll() })
                }
            }
        }
        AppField(search, onSearch, "بحث بالاسم أو الرقم أو الملاحظة أو التاريخ")
        Segmented(listOf("الكل", "دين", "مقبوض", "فاشلة", "غير مؤكدة"), statuses.indexOf(statusFilter), { onStatusFilter(statuses[it]) })
        Segmented(listOf("كل الشركات", "سيريتل", "MTN"), carriers.indexOf(carrierFilter), { onCarrierFilter(carriers[it]) })
        AppCard {
            Column(Modifier.padding(12.dp)) {
                // The net profit is a dash as soon as one operation shown has no purchase cost.
                KvGrid(
                    listOf(
                        "العمليات" to "${operations.size}",
                        "المبيعات" to state.money(total),
                        "الديون" to state.money(debt),
                        "صافي الربح" to (totals.net?.let { state.money(it) } ?: "—"),
                    ),
                )
                if (totals.unknownOps > 0) InfoText("${totals.unknownOps} عملية بلا كلفة شراء لا تدخل في الربح")
            }
        }
    }
}

// The title over the last payments.
@Composable
private fun LogScreenPaymentsHeaderItem() {
    SectionTitle("آخر الدفعات")
}

// Writes the shown operations as a PDF or an Excel file under the shared cache folder and shares
// it through the FileProvider; any failure shows an error toast instead.
private suspend fun exportLog(context: Context, state: AppState, ops: List<OperationEntity>, pdf: Boolean) {
    try {
        val file = if (pdf) Exporter.operationsPdf(context, "سجل العمليات", ops, state.settings.storeName.ifBlank { null }, state.currencyScale)
        else Exporter.writeCacheFile(context, "سجل-العمليات.xls", Exporter.operationsXls(ops, state.currencyScale).toByteArray(Charsets.UTF_8))
        withContext(Dispatchers.Main) {
            Exporter.shareFile(context, file, if (pdf) "application/pdf" else "application/vnd.ms-excel", if (pdf) "سجل العمليات PDF" else "سجل العمليات Excel")
        }
    } catch (err: Throwable) {
        withContext(Dispatchers.Main) { state.showToast(if (pdf) "تعذّر إنشاء ملف PDF" else "تعذّر إنشاء ملف Excel", true) }
    }
}

/*
 * Lets the user record a top-up sale by hand through a dialog and stores it. ManualOperationDialog
 * keeps the form fields in remembered state and checks them when the confirm button is pressed. It
 * then hands the values to saveManualOperation through state.io. saveManualOperation always
 * inserts one operation with mode "MANUAL" through insertManualOperation; a debt sale is that
 * operation with its debt flag set.
 */
@Composable
fun ManualOperationDialog(state: AppState, onDismiss: () -> Unit) {
    // Each field is remembered only while the dialog stays in composition, so reopening the dialog
    // starts with an empty form and debt unchecked.
    val phone = remember { mutableStateOf("") }
    val units = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val debt = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val p = normalizeSyrianPhone(phone.value)
                val b = state.balanceFromInput(parseNum(units.value))
                val s = state.moneyFromInput(parseNum(price.value))
                when {
                    // The phone is checked before the amounts, so an invalid number shows only the
                    // phone error even when the amounts are also zero.
                    !isValidSyrianPhone(p) -> state.showToast("رقم غير صحيح", true)
                    // The zero check runs on the converted values b and s, not on the raw text, so
                    // anything parseNum and the state converters turn into 0 or less is rejected.
                    b <= 0.0 || s <= 0.0 -> state.showToast("أدخل وحدات وسعراً أكبر من صفر", true)
                    else -> {
                        // Fall back to the currently selected carrier when the number's prefix is unknown
                        val c = carrierForPhone(p) ?: state.carrier
                        // One timestamp feeds the operation's ts, date and time, so all of them agree.
                        val now = System.currentTimeMillis()
                        // debt and note are passed as state holders, so saveManualOperation reads
                        // their values when it runs.
                        state.io { saveManualOperation(state, now, c, p, b, s, debt, note) }
                        state.showToast("تمت إضافة العملية")
                        onDismiss()
                    }
                }
            }) { Text("إضافة") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("عملية يدوية", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // capPhoneInput is applied on every keystroke, so the stored text is already
                // capped before normalizeSyrianPhone runs on confirm.
                AppField(value = phone.value, onValueChange = { phone.value = capPhoneInput(it) }, label = "رقم الموبايل", keyboardType = KeyboardType.Phone)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) { AppField(value = units.value, onValueChange = { units.value = it }, label = "الوحدات", keyboardType = KeyboardType.Decimal) }
                    // The price field is labelled with the current currency label, and its value
                    // goes through moneyFromInput.
                    Box(Modifier.weight(1f)) { AppField(value = price.value, onValueChange = { price.value = it }, label = state.currencyLabel, keyboardType = KeyboardType.Decimal) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = debt.value, onCheckedChange = { debt.value = it })
                    Text("تسجيل كدين")
                }
                AppField(value = note.value, onValueChange = { note.value = it }, label = "ملاحظة")
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

private suspend fun saveManualOperation(
    state: AppState,
    now: Long,
    carrier: Carrier,
    phone: String,
    units: Double,
    price: Double,
    debt: MutableState<Boolean>,
    note: MutableState<String>,
) {
    // The operation is one OperationEntity row written through dao.insertOperation.
    state.insertManualOperation(now, carrier, phone, units, price, debt, note)
}
