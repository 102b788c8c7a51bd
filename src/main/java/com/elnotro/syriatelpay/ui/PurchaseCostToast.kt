/*
 * Shows the purchase-cost toast, then calls bump, always in that order.
 */
package com.elnotro.syriatelpay.ui

internal class PurchaseCostToast(
    private val state: AppState,
    private val bump: () -> Unit
) {
    operator fun invoke() {
        state.showToast("تم حفظ كلفة الشراء")
        bump()
    }
}
