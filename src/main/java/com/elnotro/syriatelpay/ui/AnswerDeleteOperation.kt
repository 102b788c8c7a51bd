/*
 * Suspends while deleting one operation through the DAO, matched only by its id.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.OperationEntity

internal suspend fun deleteAnswerOperation(state: AppState, op: OperationEntity) { state.dao.deleteOperation(op.id) }
