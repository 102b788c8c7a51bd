/*
 * Inserts an operation through the app's DAO and returns its Long result.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.OperationEntity

suspend fun insertOperationId(state: AppState, op: OperationEntity): Long = state.dao.insertOperation(op)
