/*
 * Saves edits by copying the stored operation with the form's values, so its id and every field
 * not listed keep their stored values.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.data.OperationEntity

internal suspend fun AppState.updateEditedOperation(
    op: OperationEntity,
    ts: Long?,
    u: Double,
    p: Double,
    nameDelegate: MutableState<String>,
    noteDelegate: MutableState<String>,
    dateDelegate: MutableState<String>
) {
    // A blank name reverts to the phone, and ts, which may be null, is set apart from the date
    // string.
    dao.updateOperation(
        op.copy(
            name = nameDelegate.value.trim().ifBlank { op.phone },
            note = noteDelegate.value.trim(),
            dateStr = dateDelegate.value.trim(),
            ts = ts,
            units = u,
            price = p
        )
    )
}
