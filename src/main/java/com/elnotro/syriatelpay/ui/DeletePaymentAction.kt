/*
 * Click handler that deletes one payment, by its id, through state.dao inside state.io.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.PaymentEntity

// Delete payment action.
internal class DeletePaymentAction(
    private val state: AppState,
    private val pay: PaymentEntity
) : () -> Unit {
    override fun invoke() {
        state.io { state.dao.deletePayment(pay.id) }
    }
}
