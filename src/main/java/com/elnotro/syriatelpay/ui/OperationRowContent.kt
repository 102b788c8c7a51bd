/*
 * Draws the lazy-list row for the operation at a given index by passing state, the operation and a
 * remembered click action built from summaryOf to OperationRow.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elnotro.syriatelpay.data.OperationEntity

private class OperationRowContent(
    val items: List<OperationEntity>,
    val state: AppState,
    val summaryOf: MutableState<Any?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val operation = items[index]
        // Keyed only on operation, so if only summaryOf changes, the earlier action is kept.
        val openOperationSummary = remember(operation) {
            OperationSummaryAction(operation, summaryOf)
        }

        OperationRow(
            state,
            operation,
            openOperationSummary,
        )
    }
}
