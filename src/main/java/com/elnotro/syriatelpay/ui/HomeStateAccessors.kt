/*
 * Thin accessors that read a Compose State's current value or assign a new one, so callers reach
 * shared screen state through named functions instead of touching value directly. Each setter
 * writes one snapshot state, which makes Compose recompose whatever read it; the readers keep no
 * state of their own.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity

// State readers and writers used by the balance, analysis and operation-list parts
// of the home screen.

private fun balanceCardsPair(cards: MutableState<Pair<String, String>>) = cards.value

/**
 * Carrier.valueOf needs the exact, case-sensitive name of a Carrier constant and throws
 * IllegalArgumentException otherwise, before balanceInquiry is reached; closeAction is always true
 * here.
 */
private fun balanceInquiryForCarrier(
    state: AppState,
    carrier: String,
    pin: String
) {
    state.balanceInquiry(
        carrier = Carrier.valueOf(carrier),
        pin = pin,
        closeAction = true
    )
}

internal fun balanceCardsText(cards: MutableState<String>) = cards.value

internal fun homeScreenOperations(history: State<List<OperationEntity>>) = history.value

private fun homeScreenCustomers(customers: State<List<CustomerEntity>>) = customers.value

/**
 * The selected-operation slots are three separate states, and each setter replaces only its own
 * slot, leaving the others unchanged.
 */
internal fun setSelectedOperation(
    operation: MutableState<OperationEntity?>,
    value: OperationEntity
) {
    operation.value = value
}

internal fun setSelectedOperationSecond(
    secondOperation: MutableState<OperationEntity?>,
    value: OperationEntity
) {
    secondOperation.value = value
}

internal fun setSelectedOperationThird(
    thirdOperation: MutableState<OperationEntity?>,
    value: OperationEntity
) {
    thirdOperation.value = value
}

private fun setFilterText(
    filterText: MutableState<String>,
    value: String
) {
    filterText.value = value
}

private fun analysisCategories(categories: State<List<CategoryEntity>>) = categories.value

private fun analysisCustomers(customers: State<List<CustomerEntity>>) = customers.value

private fun setAnalysisText(
    analysisText: MutableState<String>,
    value: String
) {
    analysisText.value = value
}

private fun setAnalysisIndex(
    analysisIndex: MutableIntState,
    value: Int
) {
    // intValue sets the primitive Int held by MutableIntState without boxing it.
    analysisIndex.intValue = value
}

internal fun setBalancePair(
    cards: MutableState<Pair<String, String>>,
    value: Pair<String, String>
) {
    // The pair is replaced as a whole, so both strings change in a single state write.
    cards.value = value
}

private fun setBalanceText(
    cards: MutableState<String>,
    value: String
) {
    cards.value = value
}
