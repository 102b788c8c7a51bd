/*
 * Holds small readers and writers for Compose MutableState values, plus a builder that fills a
 * LazyListScope with the log screen's rows. The builder only decides which items appear and in
 * what order, and passes its states through unchanged to the item composables. The order is fixed:
 * a header, an empty placeholder when the operations list is empty, one keyed row per operation, a
 * payments section, and a footer when allOperations is non-empty.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import kotlinx.coroutines.CoroutineScope

// State readers and writers for the LogScreen composable, plus the lazy list builder for LogScreen.
private fun LogScreenLambda51(state: MutableState<OperationEntity?>): OperationEntity? = state.value

/**
 * Reading .value inside a composable subscribes that composable to this state, so later writes
 * recompose it.
 */
internal fun LogScreenLambda54(state: MutableState<String>): String = state.value

internal fun LogScreenLambda57(state: MutableState<String>): String = state.value

internal fun LogScreenLambda60(state: MutableState<String>): String = state.value

private fun LogScreenLambda63(state: MutableState<OperationEntity?>): OperationEntity? = state.value

private fun LogScreenLambda66(state: MutableState<OperationEntity?>): OperationEntity? = state.value

private fun LogScreenLambda69(state: MutableState<Boolean>): Boolean = state.value

/**
 * Each Boolean writer pairs with the reader just above it; assigning .value is what triggers
 * recomposition of everything that read it.
 */
internal fun LogScreenLambda70(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun LogScreenLambda72(state: MutableState<Boolean>): Boolean = state.value

internal fun LogScreenLambda73(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun LogScreenLambda75(state: MutableState<Boolean>): Boolean = state.value

internal fun LogScreenLambda76(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Many parameters are MutableState<*> because this function never reads them, only hands them to
 * the item composables.
 */
private fun LogScreenLambda99(
    operations: List<OperationEntity>,
    state: AppState,
    profitSortReversed: MutableState<*>,
    showDailyProfit: MutableState<*>,
    editingDaily: MutableState<*>,
    dailyProfit: Double,
    totals: AppState.ProfitTotals,
    pendingCommission: Double,
    dailyProfitText: MutableState<*>,
    scope: CoroutineScope,
    context: Context,
    deleteError: MutableState<*>,
    allOperations: State<List<OperationEntity>>,
    selectionMode: MutableState<*>,
    onDeleteOne: (OperationEntity) -> Unit,
    selected: MutableState<*>,
    profNotes: MutableState<*>,
    payments: State<List<PaymentEntity>>,
    selectedPay: State<*>,
    deleteAllDialog: MutableState<*>,
    lazyColumn: LazyListScope
) {
    lazyColumn.item {
        LogScreenHeaderItem(
            state,
            profitSortReversed,
            showDailyProfit,
            editingDaily,
            dailyProfit,
            totals,
            pendingCommission,
            operations,
            dailyProfitText,
            scope,
            context,
            deleteError
        )
    }
    // The placeholder is chosen from operations but is given allOperations, so it can tell an
    // empty list apart from one that has only been narrowed.
    if (operations.isEmpty()) {
        lazyColumn.item {
            LogScreenEmptyItem(allOperations)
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
                val operation = operations[i]
                LogScreenOperationsItem(
                    operations,
                    operation,
                    state,
                    selectionMode,
                    onDeleteOne,
                    selected,
                    profNotes
                )
            })
    // Up to 20 non-purchase payments, in descending order
    val listOfPayment = LogScreenLambda49(payments).filter {
        !it.isPurchase
    }.sortedByDescending {
        // sortedByDescending is stable, so payments with equal ts keep their original relative
        // order before take(20) cuts the list.
        it.ts
    }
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
                    LogScreenPaymentItem(listOfPayment, payment, selectedPay, state)
                })
    }
    // This checks allOperations rather than operations, so the footer stays visible even when
    // operations is empty but allOperations has entries.
    if (LogScreenLambda47(allOperations).isNotEmpty()) {
        lazyColumn.item {
            LogScreenFooterItem(deleteAllDialog)
        }
    }
}

private fun LogScreenLambda121Lambda114(state: MutableState<String>): String = state.value

internal fun LogScreenLambda121Lambda117(state: MutableState<String>): String = state.value
