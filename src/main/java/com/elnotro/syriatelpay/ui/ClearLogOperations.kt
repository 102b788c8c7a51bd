/*
 * Suspending call that removes all stored operations via state.dao.
 */
package com.elnotro.syriatelpay.ui

internal suspend fun clearLogOperations(state: AppState) {
    state.dao.clearOperations()
}
