/*
 * Suspending helper that saves op through the DAO with its note replaced by the trimmed note text.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.data.OperationEntity

internal suspend fun updateOperationNote(
    state: AppState,
    op: OperationEntity,
    note: MutableState<String>,
) {
    state.dao.updateOperation(op.copy(note = note.value.trim()))
}
