/*
 * Click handler that passes only the operation's phone number to onRetransfer, starting a new
 * transfer.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.OperationEntity

// Retransfer action.
internal class RetransferAction(
    private val onRetransfer: (String) -> Unit,
    private val op: OperationEntity
) : () -> Unit {
    override fun invoke() {
        onRetransfer(op.phone)
    }
}
