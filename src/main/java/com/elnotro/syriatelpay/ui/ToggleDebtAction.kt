/*
 * Flips an operation's debt flag and saves the changed copy through state.dao inside state.io.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.OperationEntity

// Toggle debt action.
internal class ToggleDebtAction(
    private val state: AppState,
    private val op: OperationEntity
) : () -> Unit {
    override fun invoke() {
        state.io { state.dao.updateOperation(op.copy(debt = !op.debt)) }
        // The text is chosen from op's old flag, so it names the new state.
        state.showToast(if (op.debt) "أصبحت مقبوضة" else "أصبحت ديناً")
    }
}
