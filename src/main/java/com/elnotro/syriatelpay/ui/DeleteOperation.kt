/*
 * Suspending helper that deletes the stored operation matching op.id through the DAO.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.OperationEntity

internal suspend fun deleteOperation(
    state: AppState,
    op: OperationEntity,
) {
    state.dao.deleteOperation(op.id)
}
