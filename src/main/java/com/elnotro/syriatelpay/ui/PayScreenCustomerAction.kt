/*
 * The pay screen's send action and its form reset. sendPayTransfer runs the checks of
 * executeAssistantTransfer in the same order (subscription gate, number and carrier, plan, profile
 * template, secrets, confirm before send, call permission), then hands the plan on screen to
 * runAssistantTransfer, which sends one USSD per plan item and records one operation. The result
 * goes to state.ussdDialog; a secret that is missing or a confirm that is due raises the caller's
 * dialog flag instead, and the dialog calls the action again.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.core.UssdStatus
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import kotlinx.coroutines.launch

// ينفّذ تحويل الخطة المعروضة إلى الرقم المدخل، ثم يعرض النتيجة ويستدعي onSent إن لم يفشل.
internal fun sendPayTransfer(
    state: AppState,
    profile: ProfileEntity?,
    carrier: Carrier?,
    kind: String,
    customer: CustomerEntity?,
    phone: MutableState<String>,
    plan: MutableState<Plan?>,
    calcMode: MutableState<String>,
    targetU: MutableState<Double?>,
    priceField: MutableState<String>,
    askSecrets: MutableState<List<String>>,
    askConfirm: MutableState<Boolean>,
    confirmed: Boolean,
    onSent: () -> Unit,
) {
    if (state.busy) { state.showToast("⏳ في تحويل عم يتنفذ هلق، استنى يخلص أولاً.", true); return }
    // A denied gate shows the subscription lock dialog.
    if (!state.ensureTransferAllowed()) return
    val n = normalizeSyrianPhone(phone.value)
    if (!isValidSyrianPhone(n) || carrier == null) { state.showToast("أدخل رقماً صحيحاً أولاً", true); return }
    val p = plan.value ?: run { state.showToast("أدخل الرصيد أو السعر أولاً", true); return }
    if (profile == null || profile.transferTemplate.isBlank()) {
        state.showToast("لا يوجد ملف تحويل لهذه الخدمة بالإعدادات", true); return
    }
    // As in executeAssistantTransfer, a secret is needed only when the template holds its placeholder.
    val (pass, dist, cashPass) = state.secretsFor(carrier)
    val t = profile.transferTemplate
    val missing = listOfNotNull(
        "pass".takeIf { t.contains("{pass}") && pass.isBlank() || t.contains("{cashpass}") && cashPass.isBlank() && pass.isBlank() },
        "dist".takeIf { t.contains("{dist}") && dist.isBlank() },
    )
    if (missing.isNotEmpty()) { askSecrets.value = missing; return }
    if (state.settings.confirmBeforeSend && !confirmed) { askConfirm.value = true; return }
    // Once the permission is granted the send starts again, already confirmed.
    if (!state.ensureCallPermissions {
            sendPayTransfer(state, profile, carrier, kind, customer, phone, plan, calcMode, targetU, priceField, askSecrets, askConfirm, true, onSent)
        }) return
    // FULL keeps the requested units as the target, PRICE the typed price.
    val mode = if (calcMode.value == "price") "PRICE" else "FULL"
    val amountOld = if (mode == "FULL") targetU.value ?: p.totalUnits else state.moneyFromInput(parseNum(priceField.value))
    state.busy = true
    state.assistantTransferBusy = true
    state.scope.launch {
        var text = ""
        val op = state.runAssistantTransfer(p, profile, n, carrier, kind, customer?.name.orEmpty(), mode, amountOld, { text = it }, note = "")
        val status = op?.let { UssdStatus.valueOf(it.status) } ?: UssdStatus.UNKNOWN
        state.ussdDialog = AppState.UssdDialogData(
            title = when (status) {
                UssdStatus.SUCCESS -> "تم التحويل"
                UssdStatus.FAILED -> "فشل التحويل"
                UssdStatus.UNKNOWN -> "نتيجة التحويل غير مؤكدة"
            },
            message = text,
            status = status,
            receiptLines = op?.takeIf { status == UssdStatus.SUCCESS }?.let {
                listOf("الاسم" to it.name, "الرقم" to it.phone, "الرصيد" to state.unitsText(it.units),
                    "السعر" to state.moneyPlain(it.price, true), "التاريخ" to "${it.dateStr} ${it.timeStr}")
            },
            simSlot = state.settings.simSlotFor(carrier.name),
            operationId = op?.id,
            carrier = carrier.name,
        )
        // A failed send keeps the form for another try; anything sent clears it.
        if (op != null && status != UssdStatus.FAILED) onSent()
    }
}

// يفرّغ النموذج بعد التحويل: الرقم والنوع والحقلان والخطة.
/**
 * The holders themselves are passed, not their values, so resetPayForm works on the current
 * state at call time.
 */
internal fun resetPayForm(
    state: AppState,
    phone: MutableState<String>,
    kindIdx: MutableState<Int>,
    unitsField: MutableState<String>,
    priceField: MutableState<String>,
    plan: MutableState<Plan?>,
    planUnder: MutableState<Plan?>,
    planOver: MutableState<Plan?>,
    showingUnder: MutableState<Boolean>,
    calcMode: MutableState<String>,
    targetU: MutableState<Double?>,
) {
    phone.value = ""
    kindIdx.value = 0
    unitsField.value = ""
    priceField.value = ""
    clearPlan(plan, planUnder, planOver, showingUnder, calcMode, targetU)
    state.carrierManual = false
}
