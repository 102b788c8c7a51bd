/*
 * Removes an operation by its id alone; the other fields of op are not used.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.OperationEntity

internal suspend fun AppState.deleteEditedOperation(op: OperationEntity) {
    dao.deleteOperation(op.id)
}
