/*
 * Shows the customer screen of the app. It collects customers, operations and payments from
 * AppState and derives each customer's balance from the last two. When a customer is selected, the
 * whole list is replaced by a detail page. Otherwise it shows a filtered, ranked list with a
 * floating add button. Add, edit and delete-all dialogs are layered on top, driven by remembered
 * flags that the list content can also set.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.elnotro.syriatelpay.core.fuzzyNameScore
import com.elnotro.syriatelpay.core.toLatinDigits
import com.elnotro.syriatelpay.data.CustomerEntity

// Customer list with search and sorting, plus the add, edit and delete-all dialogs.
@Composable
fun CustomersScreen(state: AppState, onTransferTo: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val customersState = state.customers.collectAsState()
    val operationsState = state.operations.collectAsState()
    val paymentsState = state.payments.collectAsState()
    val query = remember { mutableStateOf("") }
    val showAddDialog = remember { mutableStateOf(false) }
    val selectedCustomer = remember { mutableStateOf<CustomerEntity?>(null) }
    val editingCustomer = remember { mutableStateOf<CustomerEntity?>(null) }
    val confirmDeleteAll = remember { mutableStateOf(false) }
    val customers = customersState.value

    // The balance follows CustomersList.kt's rule (opening + debt operations − payments + purchases),
    // recomputed from the current collected lists on every call.
    fun balanceOf(customer: CustomerEntity): Double = balanceOf(operationsState, paymentsState, customer)

    // The selected snapshot is looked up again by id so the detail page shows current data after
    // an edit. If the id is gone, the old snapshot is used.
    selectedCustomer.value?.let { staleCustomer ->
        val currentCustomer = customers.firstOrNull { it.id == staleCustomer.id } ?: staleCustomer
        CustomerDetailPage(
            state = state,
            customer = currentCustomer,
            balance = balanceOf(currentCustomer),
            onDismiss = { selectedCustomer.value = null },
            onTransferTo = {
                selectedCustomer.value = null
                onTransferTo(currentCustomer.tel)
            }
        )
        // Returning here means that while the detail page is open, the list, the add button and
        // the dialogs below are not composed.
        return
    }

    // Best name match first, then highest balance.
    val visibleCustomers = customers
        .filter { !it.isSupplier }
        .filter { customer ->
            query.value.isBlank() ||
                fuzzyNameScore(customer.name, query.value) >= 45 ||
                customer.tel.contains(query.value.toLatinDigits()) ||
                customer.note.contains(query.value, true)
        }
        .sortedWith(compareByDescending<CustomerEntity> { customer ->
            if (query.value.isBlank()) 0 else fuzzyNameScore(customer.name, query.value)
        }.thenByDescending { customer -> balanceOf(customer) })

    // The query, selection, edit and delete-all state holders are passed down so that rows and
    // list controls can open the detail page or the dialogs.
    /*
     * Arguments go by position, so same-typed state holders swapped here would still compile.
     */
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 90.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = { customersList(
            visibleCustomers,
            state,
            query,
            operationsState,
            paymentsState,
            selectedCustomer,
            editingCustomer,
            customersState,
            confirmDeleteAll,
            this
        ) }
    )
    // The box overlays the list. The list's 90dp bottom content padding keeps the last rows
    // reachable above this button.
    Box(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        contentAlignment = Alignment.BottomStart
    ) {
        FloatingActionButton(
            onClick = { showAddDialog.value = true },
            // The button has only an icon: its word is read out as the description.
            modifier = Modifier.semantics { contentDescription = "زبون جديد" },
            containerColor = LocalCarrierColors.current.primary,
            contentColor = LocalCarrierColors.current.onPrimary
        ) { Icon(Icons.Default.Add, null) }
    }

    // Passing null instead of a customer; the callback clears the flag to close the dialog.
    if (showAddDialog.value) CustomerEditDialog(state, null) { showAddDialog.value = false }

    // The customer is re-resolved by id, as with the detail page, so the dialog opens with current
    // values.
    editingCustomer.value?.let { staleCustomer ->
        val currentCustomer = customers.firstOrNull { it.id == staleCustomer.id } ?: staleCustomer
        CustomerEditDialog(state, currentCustomer) { editingCustomer.value = null }
    }

    if (confirmDeleteAll.value) {
        // Counts all non-supplier customers, ignoring the search query, matching the set that is
        // deleted.
        val deletedCount = customers.count { !it.isSupplier }
        ConfirmDialog(
            title = "حذف كل الزبائن",
            message = "سيتم حذف كل الزبائن ($deletedCount) ودفعاتهم. السجل لا يُحذف. هل أنت متأكد؟",
            confirmLabel = "حذف الكل",
            onConfirm = {
                state.io {
                    // The customer rows and their payments go; the log's operations stay, as the
                    // message says.
                    state.dao.clearCustomers()
                    state.dao.clearPayments()
                }
                state.showToast("تم حذف الزبائن")
            },
            onDismiss = { confirmDeleteAll.value = false }
        )
    }
}
