/*
 * Deletes operations older than a number of days: it filters the current operations snapshot by
 * timestamp, deletes each match by id, then reports the count on the main dispatcher.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.OperationEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteOldOperations(
    private val days: Int,
    private val state: AppState
) {
    suspend operator fun invoke() {
        // 24L makes this Long arithmetic, so 30 days subtracts 2,592,000,000 ms without Int
        // overflow.
        val cutoff = System.currentTimeMillis() - (days * 24L * 60L * 60L * 1000L)

        // Operations without a timestamp are kept
        val old: List<OperationEntity> = state.operations.value.filter {
            (it.ts ?: 0L) in 1..<cutoff
        }

        // A null ts maps to 0, which lies outside 1..<cutoff.
        old.forEach {
            state.dao.deleteOperation(it.id)
        }

        withContext(Dispatchers.Main) {
            DeleteOldOperationsToast(state, old).invoke()
        }
    }
}
