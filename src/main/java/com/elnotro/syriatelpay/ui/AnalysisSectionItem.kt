/*
 * Lazy-list item that shows the analysis section for the operations list the caller holds, passing
 * along the customer-opening callback.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.elnotro.syriatelpay.data.OperationEntity

internal class AnalysisSectionItem(
    private val state: AppState,
    private val onOpenCustomer: (Long) -> Unit,
    private val ops: State<List<OperationEntity>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        AnalysisSection(
            state = state,
            ops = ops.value,
            onOpenCustomer = onOpenCustomer,
        )
    }
}
