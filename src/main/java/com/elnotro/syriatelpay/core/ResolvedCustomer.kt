/*
 * Holds a customer's name with a phone number as immutable data.
 */
package com.elnotro.syriatelpay.core

data class ResolvedCustomer(
    val name: String,
    val phone: String,
)
