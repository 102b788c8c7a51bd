/*
 * Builds one hand-entered units operation from the form's current values and stores it, stamping
 * it with a single timestamp and taking the customer's name from the phone.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.data.OperationEntity

internal suspend fun AppState.insertManualOperation(
    now: Long,
    carrier: Carrier,
    n: String,
    u: Double,
    p: Double,
    debtDelegate: MutableState<Boolean>,
    noteDelegate: MutableState<String>
) {
    // The date and time strings both come from now, so they match ts; the name falls back
    // to the phone when customerByPhone finds no customer.
    dao.insertOperation(
        OperationEntity(
            ts = now,
            dateStr = dateStr(now),
            timeStr = timeStr(now),
            carrier = carrier.name,
            kind = "UNITS",
            mode = "MANUAL",
            phone = n,
            name = customerByPhone(n)?.name ?: n,
            units = u,
            price = p,
            // Cost is recorded at 94% of the paid value
            cost = p * 0.94,
            debt = debtDelegate.value,
            status = "RECORDED",
            note = noteDelegate.value.trim()
        )
    )
}
