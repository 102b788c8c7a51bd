/*
 * Renders a full-screen page for one customer: a header with name, note, number and carrier chip,
 * then a scrolling list with the remaining debt, the purchase, payment and delete actions, and the
 * customer's operations. The operation and payment lists come from the flows in AppState. They are
 * filtered for this customer again on every recomposition. Four remembered values decide which
 * dialog is drawn on top of the page, and each dialog's dismiss callback clears its own value. All
 * writes go through state.io, using recordPayment and deleteCustomerWithPayments. The debt and the
 * actions are CustomerDetailItem's; the payments and purchases follow the operations.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity

// The CustomerDetailPage screen gathers a customer's operations and payments,
// builds the list, and shows the edit, payment, delete and summary dialogs.
@Composable
fun CustomerDetailPage(
    state: AppState,
    customer: CustomerEntity,
    balance: Double,
    onDismiss: () -> Unit,
    onTransferTo: () -> Unit
) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState makes any emission from either flow recompose this page, so every derived
    // list below is rebuilt from the latest data.
    val ops by state.operations.collectAsState()
    val payments by state.payments.collectAsState()
    // The flags are kept as MutableState holders too, because CustomerDetailItem's buttons set them.
    val showEditState = remember { mutableStateOf(false) }
    var showEdit by showEditState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    // Null keeps the amount dialog closed. The buttons set it to "PURCHASE" or "PAYMENT", and that
    // same string picks the kind of the new payment row.
    val addPaymentState = remember { mutableStateOf<String?>(null) }
    var addPayment by addPaymentState
    // A non-null value opens the summary dialog for that operation. Tapping a row in the list sets
    // it.
    var summaryOp by remember { mutableStateOf<OperationEntity?>(null) }
    // Operations matched by phone number or by linked customer id, newest first.
    val opsOfCustomer: List<OperationEntity> =
        ops.filter { it.phone == customer.tel || it.customerId == customer.id }
            .sortedByDescending { it.ts ?: 0L }
    // Failed operations are excluded here, but the visible list below uses opsOfCustomer and so
    // still shows them.
    val live: List<OperationEntity> = opsOfCustomer.filter { !it.failed }
    // Payments are matched only by customerId, not by phone, so a payment is never picked up
    // through a number match the way operations are.
    val custPayments: List<PaymentEntity> =
        payments.filter { it.customerId == customer.id }.sortedByDescending { it.ts }
    val nowMs = System.currentTimeMillis()
    // Item group with the highest total quantity across successful operations.
    val topItem = live
        .flatMap { parseItems(it.itemsJson) }
        .groupBy { it.first }
        .entries.maxByOrNull { e -> e.value.sumOf { it.third } }
    // The system back gesture calls onDismiss, the same as the round back button in the header.
    BackHandler(onBack = { onDismiss() })
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The header colour comes from carrierTint, given null and the customer's number, so it
        // matches the CarrierChip shown under the name.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(carrierTint(null, customer.tel))
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 40dp circular back button that calls onDismiss.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable { onDismiss() },
                contentAlignment = Alignment.Center
            ) { AppIcon("back", Modifier.size(20.dp)) }
            Spacer(Modifier.width(10.dp))
            Avatar(customer.name)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The number is shown in place of the name when the name is blank, so the title is
                // never empty.
                Text(
                    customer.name.ifBlank { customer.tel },
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Black
                )
                // The pinned note line appears only when the note has non-whitespace text.
                if (customer.note.isNotBlank())
                    Text(
                        "📌 " + customer.note,
                        color = noteColor(),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        customer.tel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    CarrierChip(null, customer.tel)
                }
            }
            // Only sets showEdit. The edit dialog itself is drawn after the page column.
            TextButton(onClick = { showEdit = true }) {
                AppIcon(
                    "edit", Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(4.dp))
                Text("تعديل", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        // weight(1f) lets the list take all the height left under the header and scroll inside it.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Statistics, remaining debt and the actions: transfer, call, copy, payment, purchase,
            // edit, the statements and delete.
            item {
                CustomerDetailItem(
                    opsOfCustomer, state, live, topItem, customer, balance, nowMs, 24 * 60 * 60 * 1000L,
                    onTransferTo, context, addPaymentState, showEditState, scope, custPayments, confirmDeleteState
                )(this)
            }
            item {
                Text(
                    "🕒 آخر العمليات",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
            }
            // The empty text is checked against opsOfCustomer, so failed operations also count as
            // existing.
            if (opsOfCustomer.isEmpty()) {
                item { Text("لا توجد عمليات", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            } else {
                // Tapping a row opens its summary.
                items(opsOfCustomer) { op ->
                    OperationRow(state, op) { summaryOp = op }
                }
            }
            // Payments and purchases, newest first.
            if (custPayments.isNotEmpty()) {
                item { Text("💵 الدفعات والمشتريات", fontSize = 13.sp, fontWeight = FontWeight.Black) }
                items(custPayments, key = { it.id }) { payment -> CustomerPaymentRow(state, payment) }
            }
        }
    }
    // The dialogs are composed after the column, so they appear above the page.
    if (showEdit) {
        CustomerEditDialog(state, customer) { showEdit = false }
    }
    // Copying the delegated state into a local val lets it be smart-cast to non-null and keeps one
    // value inside the click lambdas.
    val payK = addPayment
    if (payK != null) {
        // These are remembered inside the if block, so they leave composition when the dialog
        // closes and start empty on the next opening.
        var amount by remember { mutableStateOf("") }
        var note by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { addPayment = null },
            confirmButton = {
                Button(onClick = {
                    val amountValue = state.moneyFromInput(parseNum(amount))
                    if (amountValue <= 0.0) {
                        // An empty, zero or negative amount is rejected by this toast, and the
                        // dialog stays open because addPayment is not cleared.
                        state.showToast("أدخل مبلغاً أكبر من صفر", true)
                    } else {
                        // A payment or a purchase is one PaymentEntity row, with the trimmed note.
                        state.io { recordPayment(state, customer, payK, amountValue, mutableStateOf(note)) }
                        // The toast and closing follow the state.io call directly, and nothing
                        // here checks the result of the write.
                        state.showToast("تم التسجيل")
                        addPayment = null
                    }
                }) {
                    Text("تسجيل")
                }
            },
            dismissButton = {
                TextButton(onClick = { addPayment = null }) {
                    Text("إلغاء")
                }
            },
            title = {
                Text(
                    if (payK == "PURCHASE")
                        "تسجيل شراء"
                    else
                        "دفع جزء من الدين"
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This preview appears only in payment mode. For a balance of 10000 and an
                    // input that moneyFromInput turns into 2500, it adds an after-payment value of
                    // 7500. An overpayment is shown as 0, and for an amount of zero or less the
                    // suffix is an empty string.
                    if (payK != "PURCHASE")
                        Text(
                            "الدين المتبقي: " + state.money(balance.coerceAtLeast(0.0))
                                    + (parseNum(amount).takeIf { it > 0.0 }?.let { num ->
                                " • بعد الدفع: " + state.money((balance - state.moneyFromInput(num)).coerceAtLeast(0.0))
                            } ?: ""),
                            color = WarningAmber,
                            fontWeight = FontWeight.Bold
                        )
                    // The amount field uses a decimal keyboard, and its label names the current
                    // currency from state.currencyLabel.
                    AppField(
                        amount,
                        { amount = it },
                        "المبلغ المدفوع (" + state.currencyLabel + ")",
                        keyboardType = KeyboardType.Decimal
                    )
                    // The note field is shown in both modes and stored with the row.
                    AppField(
                        note,
                        { note = it },
                        "ملاحظة"
                    )
                }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // On confirmation the customer is deleted through state.io, a toast is shown and the page is
    // closed. Cancelling only clears confirmDelete.
    if (confirmDelete)
        ConfirmDialog(
            "حذف الحساب",
            "حذف «" + customer.name + "» ودفعاته؟ عملياته في السجل تبقى.",
            "حذف",
            {
                state.io {
                    deleteCustomerWithPayments(state, customer)
                }
                state.showToast("تم حذف الحساب")
                // Closing the page after deleting keeps it from staying open for a customer whose
                // deletion has just been requested.
                onDismiss()
            },
            { confirmDelete = false }
        )
    // summaryOp is copied into a local val for the same smart-cast reason as payK. Dismissing the
    // summary sets it back to null.
    val op = summaryOp
    if (op != null) {
        OperationSummaryDialog(state, op) { summaryOp = null }
    }

}

/**
 * One payment or purchase of the detail page: a bold label picked by isPurchase, the date and
 * amount formatted by state, and a delete button, with an optional note line beneath.
 */
@Composable
private fun CustomerPaymentRow(state: AppState, payment: PaymentEntity) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the label all the leftover width, which pushes the date and amount to
        // the end of the row.
        Text(
            if (payment.isPurchase) "شراء" else "دفعة",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
        )
        Text(
            "${state.dateStr(payment.ts)} • ${state.money(payment.amount)}",
            fontSize = 12.sp,
        )
        IconButton(onClick = DeletePaymentAction(state, payment)) {
            Icon(Icons.Filled.Delete, contentDescription = "حذف الدفعة", tint = MaterialTheme.colorScheme.error)
        }
    }
    // A note that is blank or only whitespace adds no second line.
    if (payment.note.isNotBlank()) {
        Text(payment.note, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}
