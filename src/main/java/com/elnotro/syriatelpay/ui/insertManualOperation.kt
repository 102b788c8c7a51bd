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
    phone: String,
    units: Double,
    price: Double,
    debt: MutableState<Boolean>,
    note: MutableState<String>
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
            phone = phone,
            name = customerByPhone(phone)?.name ?: phone,
            units = units,
            price = price,
            // Cost is recorded at 94% of the paid value
            cost = price * 0.94,
            debt = debt.value,
            status = "RECORDED",
            note = note.value.trim()
        )
    )
}
