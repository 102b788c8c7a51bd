/*
 * Stores a price-based plan, or shows an error toast when it is null.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.Cat
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.core.PlanItem
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.core.priceSearch
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import kotlinx.coroutines.CoroutineScope

// يطبّق الخطة المحسوبة حسب السعر، أو ينبّه إن تعذّر تكوين المبلغ
private fun applyPricePlan(
    plan: Plan?, state: AppState,
    planState: androidx.compose.runtime.MutableState<Plan?>,
    calcModeState: androidx.compose.runtime.MutableState<String>
) {
    if (plan == null) { state.showToast("لا يمكن تكوين هذا المبلغ من الفئات المتاحة", true); return }
    // A non-null plan replaces the current one and sets calc mode to "price" before vibrating.
    planState.value = plan; calcModeState.value = "price"; state.vibrate()
}

/**
 * يحسب الخطة من السعر المكتوب بـ priceSearch (أو بسعر الوحدة للملف بمبلغ حر) ثم يكتب رصيدها في
 * حقل الرصيد؛ حساب السعر لا بدائل له.
 */
internal fun recalcByPrice(
    state: AppState, profile: ProfileEntity, cats: List<CategoryEntity>, scope: CoroutineScope,
    priceField: MutableState<String>, unitsField: MutableState<String>, plan: MutableState<Plan?>,
    planUnder: MutableState<Plan?>, planOver: MutableState<Plan?>, showingUnder: MutableState<Boolean>,
    calcMode: MutableState<String>, targetU: MutableState<Double?>, text: String,
) {
    priceField.value = text
    val p = state.moneyFromInput(parseNum(text))
    clearPlan(plan, planUnder, planOver, showingUnder, calcMode, targetU)
    if (p <= 0) { unitsField.value = ""; return }
    val perUnit = if (profile.saleQty > 0) profile.salePrice / profile.saleQty else 1.0
    applyPricePlan(
        if (profile.freeAmount) Plan(listOf(PlanItem(p / perUnit, p, 1)), p / perUnit, p, 1)
        else priceSearch(p, cats.map { Cat(it.price, it.units) }),
        state, plan, calcMode,
    )
    unitsField.value = plan.value?.let { state.balanceInput(it.totalUnits) } ?: ""
}
