/*
 * Saves a payment for a logged operation through state.dao. Any customer insert happens strictly
 * before the payment insert.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity

// Creates a customer from the operation when none is linked, then records the payment for it.
internal suspend fun saveLogPayment(state: AppState, cust: CustomerEntity?, op: OperationEntity, amount: Double, note: String) {
    // The id returned by insertCustomer links the payment to the new row. A blank operation name
    // falls back to the phone.
    val customerId = cust?.id ?: state.dao.insertCustomer(CustomerEntity(name = if (op.name.isBlank()) op.phone else op.name, tel = op.phone))
    // The note is trimmed and stored even when empty.
    state.dao.insertPayment(PaymentEntity(customerId = customerId, amount = amount, note = note.trim()))
}
