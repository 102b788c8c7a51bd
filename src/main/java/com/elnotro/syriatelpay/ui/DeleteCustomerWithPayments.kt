/*
 * Removes a customer by id, then clears every payment recorded under that id.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.CustomerEntity

suspend fun deleteCustomerWithPayments(state: AppState, customer: CustomerEntity) {
    state.dao.deleteCustomer(customer.id)
    state.dao.clearPaymentsFor(customer.id)
}
