/*
 * Empties operations, customers, payments and favorites through the DAO, one call after another,
 * and shows no toast.
 */
package com.elnotro.syriatelpay.ui

internal class ClearAllData(
    private val state: AppState
) {
    suspend operator fun invoke() {
        state.dao.clearOperations()
        state.dao.clearCustomers()
        state.dao.clearPayments()
        state.dao.clearFavorites()
    }
}
