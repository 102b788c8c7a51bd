/*
 * Inserts one payment row for a customer, stamped with the current time, with the note text
 * trimmed.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.PaymentEntity

internal suspend fun recordPayment(state: AppState, customer: CustomerEntity, kind: String,
                                  amount: Double, note: MutableState<String>) {
  // Only a kind exactly equal to "PURCHASE" sets isPurchase to true. Any other value, such as
  // "purchase", stores false.
  state.dao.insertPayment(PaymentEntity(customerId = customer.id,
                                        ts = System.currentTimeMillis(), amount = amount,
                                        note = note.value.trim(),
                                        isPurchase = kind == "PURCHASE"))
}
