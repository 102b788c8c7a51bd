/*
 * Reads and writes Compose state holders, computes a customer's running balance from operation and
 * payment lists, and adds customer sections to a lazy list. customersList emits a header, then an
 * empty message when the given list is empty, then one keyed row per customer, then a footer whose
 * visibility depends on a separate customer state.
 * The row, the empty message and the footer are drawn here too; the row and the footer write the
 * selection, edit and delete-all holders.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity

// Opening balance plus debt operations, minus payments, plus purchases.
internal fun balanceOf(
    operationsState: State<List<OperationEntity>>,
    paymentsState: State<List<PaymentEntity>>,
    entity: CustomerEntity
): Double {
    // Successful operations for this customer, matched by phone or by linked customer id
    val customerOps = operationsState.value.filter {
        // Failed operations are skipped, and an operation that matches both phone and id is still
        // counted once, because filter keeps each element at most once.
        !it.failed && (it.phone == entity.tel || it.customerId == entity.id)
    }
    val customerPayments = paymentsState.value.filter { it.customerId == entity.id }
    val debt = customerOps.filter { it.debt }.sumOf { it.price }
    val owes = entity.openingBalance + debt
    // For example, opening 100, debt 50, one payment 30 and one purchase 20 give 100 + 50 − 30 +
    // 20 = 140.
    val owes2 = owes - customerPayments.filter { !it.isPurchase }.sumOf { it.amount }
    return owes2 + customerPayments.filter { it.isPurchase }.sumOf { it.amount }
}

internal fun customersList(
    list: List<CustomerEntity>,
    state: AppState,
    query: MutableState<String>,
    operationsState: State<List<OperationEntity>>,
    paymentsState: State<List<PaymentEntity>>,
    selectedCustomer: MutableState<CustomerEntity?>,
    editingCustomer: MutableState<CustomerEntity?>,
    customersState: State<List<CustomerEntity>>,
    confirmDeleteAll: MutableState<Boolean>,
    lazyColumn: LazyListScope
) {
    lazyColumn.item {
        CustomersHeader(state, query)
    }
    if (list.isEmpty()) {
        lazyColumn.item {
            EmptyCustomersMessage()
        }
    }
    // Row keys come from id, and Compose requires lazy-list keys to be unique.
    lazyColumn.items(list, key = { it.id }) { customer ->
        CustomerRow(customer, operationsState, paymentsState, selectedCustomer, state, editingCustomer)
    }
    // The check reads customersState rather than list, so the footer can appear alongside the empty
    // message.
    if (customersState.value.isNotEmpty()) {
        lazyColumn.item {
            CustomersFooter(confirmDeleteAll)
        }
    }
}

/**
 * One customer card: avatar, name, note, number with its carrier, the remaining debt and an edit
 * button. Tapping the card opens the detail page.
 */
@Composable
internal fun CustomerRow(
    customer: CustomerEntity,
    operationsState: State<List<OperationEntity>>,
    paymentsState: State<List<PaymentEntity>>,
    selectedCustomer: MutableState<CustomerEntity?>,
    state: AppState,
    editingCustomer: MutableState<CustomerEntity?>
) {
    val balance = balanceOf(operationsState, paymentsState, customer)
    AppCard(onClick = { selectedCustomer.value = customer }, containerColor = carrierTint(null, customer.tel)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(customer.name.ifBlank { customer.tel })
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(customer.name.ifBlank { customer.tel }, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                if (customer.note.isNotBlank())
                    Text("📌 " + customer.note, color = noteColor(), fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(customer.tel, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    CarrierChip(null, customer.tel)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // Below the 0.001 residue the customer owes nothing.
                if (balance > 0.001) Text(state.money(balance), color = WarningAmber, fontWeight = FontWeight.Black)
                else Text("لا دين", color = SuccessGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = { editingCustomer.value = customer }) { Text("تعديل", fontSize = 12.sp) }
            }
        }
    }
}

@Composable
internal fun EmptyCustomersMessage() {
    EmptyState("لا يوجد زبائن", "أضف زبوناً بزر + أو استورد قائمة الزبائن")
}

/** The delete-all button under the list; it only raises the confirm flag. */
@Composable
internal fun CustomersFooter(confirmDeleteAll: MutableState<Boolean>) {
    TextButton(onClick = { confirmDeleteAll.value = true }) {
        Text("حذف كل الزبائن", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
    }
}
