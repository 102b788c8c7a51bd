/*
 * Reads and writes Compose state holders, computes a customer's running balance from operation and
 * payment lists, and adds customer sections to a lazy list. customersList emits a header, then an
 * empty message when the given list is empty, then one keyed row per customer, then a footer whose
 * visibility depends on a separate customer state.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity

/**
 * These wrappers only read or assign MutableState.value, and an assignment makes composables that
 * read that state recompose.
 */
private fun currentQuery(state: MutableState<String>): String {
    return state.value
}

private fun isOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun selectedCustomer(state: MutableState<CustomerEntity?>): CustomerEntity? {
    return state.value
}

private fun editingCustomer(state: MutableState<CustomerEntity?>): CustomerEntity? {
    return state.value
}

private fun dialogVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Opening balance plus debt operations, minus payments, plus purchases.
private fun balanceOf(
    operationsState: State<List<OperationEntity>>,
    paymentsState: State<List<PaymentEntity>>,
    entity: CustomerEntity
): Double {
    // Successful operations for this customer, matched by phone or by linked customer id
    val destination = operations(operationsState).filter {
        // Failed operations are skipped, and an operation that matches both phone and id is still
        // counted once, because filter keeps each element at most once.
        !it.failed && (it.phone == entity.tel || it.customerId == entity.id)
    }
    val destination2 = payments(paymentsState).filter { it.customerId == entity.id }
    val debt = destination.filter { it.debt }.sumOf { it.price }
    val owes = entity.openingBalance + debt
    // For example, opening 100, debt 50, one payment 30 and one purchase 20 give 100 + 50 − 30 +
    // 20 = 140.
    val owes2 = owes - destination2.filter { !it.isPurchase }.sumOf { it.amount }
    return owes2 + destination2.filter { it.isPurchase }.sumOf { it.amount }
}

private fun onCustomerTelSelected(function: (String?) -> Unit, entity: CustomerEntity, state: MutableState<CustomerEntity?>) {
    // Clears the selection first, then hands the customer's phone to the callback.
    setSelectedCustomer(state, null)
    function(entity.tel)
}

private fun customersList(
    list: List<CustomerEntity>,
    state: AppState,
    state1: MutableState<String>,
    state2: State<String>,
    state3: State<SortOrder>,
    state4: MutableState<Boolean>,
    state5: MutableState<CustomerEntity?>,
    state6: State<List<CustomerEntity>>,
    state7: MutableState<CustomerEntity?>,
    lazyColumn: LazyListScope
) {
    lazyColumn.item {
        CustomersHeader(state, state1)
    }
    if (list.isEmpty()) {
        lazyColumn.item {
            EmptyCustomersMessage()
        }
    }
    // Row keys come from id, and Compose requires lazy-list keys to be unique.
    lazyColumn.items(list, key = { it.id }) { customer ->
        CustomerRow(customer, state2, state3, state4, state, state5)
    }
    // The check reads state6 rather than list, so the footer can appear alongside the empty
    // message.
    if (customers(state6).isNotEmpty()) {
        lazyColumn.item {
            CustomersFooter(state7)
        }
    }
}
