/*
 * Holds one immutable result value, and ambiguous stays false unless a caller sets it.
 */
package com.elnotro.syriatelpay.ussd

import com.elnotro.syriatelpay.core.UssdStatus

data class UssdOutcome(
    val status: UssdStatus,
    val message: String,
    val attempted: Boolean,
    val ambiguous: Boolean = false,
)
