/*
 * Suspend callback that shows a fixed toast through AppState, with its second argument set to
 * true.
 */
package com.elnotro.syriatelpay.ui

import kotlinx.coroutines.CoroutineScope

class CustomerDetailPdfFailure(
    private val state: AppState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.showToast("تعذّر إنشاء كشف PDF", true)
    }
}
