/*
 * A click handler object that deletes its payment by id through the dao, inside state.io.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.PaymentEntity

internal class DeletePaymentClick(
    private val state: AppState,
    private val p: PaymentEntity
) :
    (() ->
    Unit)
{
  override fun invoke() {
      state.io {
        state.dao.deletePayment(p.id)
      }
  }
}
