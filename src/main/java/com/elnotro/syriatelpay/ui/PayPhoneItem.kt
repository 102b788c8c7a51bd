/*
 * Renders the phone field of the payment list and keeps the carrier in step with the typed number.
 * Each edit is capped and stored, then normalized and matched to a carrier. A differing or
 * overriding match rewrites AppState and resets all plan state through clearPlan. The chosen
 * customer's name shows as a bold note.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.core.capPhoneInput
import com.elnotro.syriatelpay.core.carrierForPhone
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.data.CustomerEntity

/** بطاقة إدخال رقم الهاتف. */
@Composable
fun LazyItemScope.PayPhoneItem(
    cc: CarrierColors,
    customer: CustomerEntity?,
    state: AppState,
    phone: MutableState<String>,
    plan: MutableState<Plan?>,
    planUnder: MutableState<Plan?>,
    planOver: MutableState<Plan?>,
    showingUnder: MutableState<Boolean>,
    calcMode: MutableState<String>,
    targetU: MutableState<Double?>,
    showCustomers: MutableState<Boolean>,
) {
    // إذا تعرّف الرقم المكتوب على شركة (أو كانت الشركة مختارة يدوياً) تُعتمد الشركة المخمّنة، وتُمسح الخطة إن كانت الشركة مختلفة.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Keyed on state, so the handler is rebuilt only when a different AppState object is
        // passed.
        val onPhoneChange = remember(state) {
            { raw: String ->
                val capped = capPhoneInput(raw)
                // The capped text is stored before guessing, so the field shows it even when no
                // carrier matches.
                phone.value = capped
                val guessed = carrierForPhone(normalizeSyrianPhone(capped))
                // A null guess changes nothing. A guess equal to a manually chosen carrier still
                // clears the manual flag; only a different carrier clears the plan.
                if (guessed != null && (guessed != state.carrier || state.carrierManual)) {
                    if (guessed != state.carrier) clearPlan(plan, planUnder, planOver, showingUnder, calcMode, targetU)
                    state.carrier = guessed
                    state.carrierManual = false
                }
            }
        }
        AppField(
            phone.value, onPhoneChange,
            "رقم الموبايل / الزبون", keyboardType = KeyboardType.Phone,
            trailing = { PayCarrierIconButton(showCustomers, cc) },
            note = customer?.name, noteBold = true, maxLength = 29, highlight = cc.primary,
        )
    }
}
