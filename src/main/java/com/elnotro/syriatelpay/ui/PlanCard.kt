/*
 * Wraps the current plan in an AppCard and passes the same shared states on to PlanCardBody, so
 * edits made there reach the caller's state.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnotro.syriatelpay.core.Plan

internal class PlanCard(
    private val planState: MutableState<Plan?>,
    private val cc: CarrierColors,
    private val state: AppState,
    private val calcMode: MutableState<String>,
    private val targetU: MutableState<Double?>,
    private val showingUnder: MutableState<Boolean>,
    private val planOver: MutableState<Plan?>,
    private val planUnder: MutableState<Plan?>,
    private val priceField: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Precondition: planState must hold a plan when Content is called, because a null value
        // throws here.
        val p = planState.value!!
        AppCard {
            PlanCardBody(
                cc,
                p,
                state,
                calcMode,
                targetU,
                showingUnder,
                planOver,
                planUnder,
                planState,
                priceField,
            )
        }
    }
}

/**
 * بنود الخطة (الفئة × العدد وسعرها)، ثم المجموع وعدد العمليات، ثم زر التبديل إلى البديل الأقرب
 * بالنقصان أو بالزيادة حين يوجد. التبديل يضع البديل خطةً ويكتب سعره في حقل السعر.
 */
@Composable
internal fun ColumnScope.PlanCardBody(
    cc: CarrierColors,
    plan: Plan,
    state: AppState,
    calcMode: MutableState<String>,
    targetU: MutableState<Double?>,
    showingUnder: MutableState<Boolean>,
    planOver: MutableState<Plan?>,
    planUnder: MutableState<Plan?>,
    planState: MutableState<Plan?>,
    priceField: MutableState<String>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("الخطة", color = cc.primary, fontWeight = FontWeight.ExtraBold)
        plan.items.forEach { item ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${state.unitsText(item.units)} × ${item.count}", fontWeight = FontWeight.Bold)
                Text(state.moneyPlain(item.price * item.count))
            }
        }
        HorizontalDivider()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("المجموع: ${state.unitsText(plan.totalUnits)} وحدة", fontWeight = FontWeight.ExtraBold)
            Text(state.moneyPlain(plan.totalPrice, true), color = cc.primary, fontWeight = FontWeight.ExtraBold)
        }
        Text("عدد العمليات: ${plan.count}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        val target = targetU.value
        if (calcMode.value == "upper" && target != null && plan.totalUnits != target) {
            Text("المطلوب ${state.unitsText(target)} — لا توجد تركيبة مطابقة تماماً", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The other plan: under while the over plan is shown, over while the under plan is shown.
        val alt = if (showingUnder.value) planOver.value else planUnder.value
        if (alt != null) {
            OutlinedButton(onClick = {
                showingUnder.value = !showingUnder.value
                planState.value = alt
                priceField.value = state.moneyInput(alt.totalPrice)
            }, Modifier.fillMaxWidth()) {
                with(PlanButtonLabel(state, alt, showingUnder)) { Label() }
            }
        }
    }
}
