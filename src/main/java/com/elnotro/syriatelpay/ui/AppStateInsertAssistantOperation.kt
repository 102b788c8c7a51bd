/*
 * Saves an operation through the DAO's insertOperation and returns the Long it yields.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.OperationEntity

internal suspend fun AppState.insertAssistantOperation(op: OperationEntity): Long =
    dao.insertOperation(op)
