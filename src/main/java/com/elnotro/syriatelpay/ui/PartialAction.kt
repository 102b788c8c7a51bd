/*
 * Click handler that opens partial handling for an operation by putting it into the shared
 * partialOf state.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState

import com.elnotro.syriatelpay.data.OperationEntity

// Partial action.
internal class PartialAction(
    private val op: OperationEntity,
    private val partialOf: MutableState<OperationEntity?>
) : () -> Unit {
    override fun invoke() {
        partialOf.value = op
    }
}
