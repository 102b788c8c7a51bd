package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.Cat
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.core.PlanItem
import com.elnotro.syriatelpay.core.UnitsResult
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.core.unitsSearch
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import kotlinx.coroutines.CoroutineScope

// يحوّل الفئات إلى Cat ويمرّرها مع عدد الوحدات المطلوب إلى unitsSearch
private fun recalcByUnitsResult(target: Double, cats: List<CategoryEntity>): UnitsResult =
    unitsSearch(target, cats.map { Cat(it.price, it.units) })

/** يمسح الخطة وبدائلها ويعيد وضع الحساب إلى "upper" بلا رصيد مطلوب. */
internal fun payScreenClearPlan(
    plan: MutableState<Plan?>, planUnder: MutableState<Plan?>, planOver: MutableState<Plan?>,
    showingUnder: MutableState<Boolean>, calcMode: MutableState<String>, targetU: MutableState<Double?>,
) {
    plan.value = null; planUnder.value = null; planOver.value = null
    showingUnder.value = false; calcMode.value = "upper"; targetU.value = null
}

/**
 * يحسب الخطة من الرصيد المكتوب: يحفظ النص، ثم يأخذ أقرب تركيبة بالزيادة (over) خطةً ويكتب سعرها،
 * ويُبقي الأقرب بالنقصان (under) بديلاً حين لا تطابق التركيبة الرصيد تماماً. الملف بمبلغ حر
 * (freeAmount) يعطي بنداً واحداً بسعر الوحدة salePrice / saleQty.
 */
internal fun recalcByUnits(
    state: AppState, profile: ProfileEntity, cats: List<CategoryEntity>, scope: CoroutineScope,
    unitsField: MutableState<String>, plan: MutableState<Plan?>, planUnder: MutableState<Plan?>,
    planOver: MutableState<Plan?>, showingUnder: MutableState<Boolean>, calcMode: MutableState<String>,
    targetU: MutableState<Double?>, priceField: MutableState<String>, text: String,
) {
    unitsField.value = text
    val u = state.balanceFromInput(parseNum(text))
    payScreenClearPlan(plan, planUnder, planOver, showingUnder, calcMode, targetU)
    if (u <= 0) { priceField.value = ""; return }
    targetU.value = u
    if (profile.freeAmount) {
        val perUnit = if (profile.saleQty > 0) profile.salePrice / profile.saleQty else 1.0
        plan.value = Plan(listOf(PlanItem(u, u * perUnit, 1)), u, u * perUnit, 1)
    } else {
        val r = recalcByUnitsResult(u, cats)
        if (r.tooLarge) state.showToast("أكبر رصيد ممكن: ${state.unitsText(r.maxTarget)}", true)
        planOver.value = r.over
        // The under alternative is offered only when the over plan misses the target.
        planUnder.value = if (r.over?.totalUnits == u) null else r.under
        plan.value = r.over ?: r.under
        showingUnder.value = r.over == null && r.under != null
    }
    priceField.value = plan.value?.let { state.moneyInput(it.totalPrice) } ?: ""
}
