/*
 * Stores a price-based plan, or shows an error toast when it is null.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.Plan

// يطبّق الخطة المحسوبة حسب السعر، أو ينبّه إن تعذّر تكوين المبلغ
private fun recalcByPrice(
    plan: Plan?, state: AppState,
    planState: androidx.compose.runtime.MutableState<Plan?>,
    calcModeState: androidx.compose.runtime.MutableState<String>
) {
    if (plan == null) { state.showToast("لا يمكن تكوين هذا المبلغ من الفئات المتاحة", true); return }
    // A non-null plan replaces the current one and sets calc mode to "price" before vibrating.
    planState.value = plan; calcModeState.value = "price"; state.vibrate()
}
