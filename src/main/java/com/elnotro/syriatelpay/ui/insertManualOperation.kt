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
    // The date and time strings both come from now, so they match operationTs; the name falls back
    // to the phone when customerByPhone finds no customer.
    dao.insertOperation(
        OperationEntity(
            operationTs = now,
            operationDate = dateStr(now),
            operationTime = timeStr(now),
            carrier = carrier.name,
            serviceType = "UNITS",
            purchaseMethod = "MANUAL",
            phone = n,
            customerName = customerByPhone(n)?.name ?: n,
            units = u,
            paidValue = p,
            // Debt is recorded at 94% of the paid value
            debtValue = p * 0.94,
            creditUsed = debtDelegate.value,
            status = "RECORDED",
            accountNote = noteDelegate.value.trim()
        )
    )
}
