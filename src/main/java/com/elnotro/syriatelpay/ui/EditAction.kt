/*
 * Click handler that marks an operation for editing by storing it in the shared editOf state.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState

import com.elnotro.syriatelpay.data.OperationEntity

// Edit action.
internal class EditAction(
    private val op: OperationEntity,
    private val editOf: MutableState<OperationEntity?>
) : () -> Unit {
    override fun invoke() {
        editOf.value = op
    }
}
