/*
 * Shows a toast whose message includes the number of operations in the given list.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.OperationEntity

internal class DeleteOldOperationsToast(
    private val state: AppState,
    private val old: List<OperationEntity>
) {
    operator fun invoke() {
        state.showToast("تم حذف ${old.size} عملية قديمة")
    }
}
