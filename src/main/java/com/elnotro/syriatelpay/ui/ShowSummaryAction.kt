/*
 * Click handler that asks for an operation's summary by writing that operation into summaryOf;
 * composables reading that state recompose.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState

import com.elnotro.syriatelpay.data.OperationEntity

// Show summary action.
internal class ShowSummaryAction(
    private val op: OperationEntity,
    private val summaryOf: MutableState<OperationEntity?>
) : () -> Unit {
    override fun invoke() {
        summaryOf.value = op
    }
}
