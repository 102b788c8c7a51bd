/*
 * Holds the Compose-observable UI state and runs USSD operations for each carrier: balance checks,
 * operation lookups and transfer planning. Per-carrier secrets from Settings are put into profile
 * templates by renderCode and renderBalanceCode. executeUssd dials the result on that carrier's
 * SIM slot and masks the same secrets in the reply. balanceBusyKey is one shared lock:
 * balanceInquiry and operationInquiry both refuse to start while it is non-null, and both set it
 * before launching their coroutine. Results reach the UI through ussdDialog, toastText and uiTick,
 * or through the caller's onDone callback.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elnotro.syriatelpay.core.Cat
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.core.PlanItem
import com.elnotro.syriatelpay.core.UssdStatus
import com.elnotro.syriatelpay.core.extractBalance
import com.elnotro.syriatelpay.core.fmt
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.core.parseBalanceResponse
import com.elnotro.syriatelpay.core.priceSearch
import com.elnotro.syriatelpay.core.unitsSearch
import com.elnotro.syriatelpay.core.ussdAmountForCarrier
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import com.elnotro.syriatelpay.data.Settings
import com.elnotro.syriatelpay.ussd.UssdEngine
import com.elnotro.syriatelpay.ussd.UssdOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * customers is read through .value on each lookup, so lookups see the latest list without
 * collecting the flow.
 */
class AppState(
    private val context: Context,
    private val scope: CoroutineScope,
    val settings: Settings,
    private val customers: StateFlow<List<CustomerEntity>>
) {
    // ticks to force recomposition
    var uiTick by mutableStateOf(0)

    // ui data
    var balanceBusyKey by mutableStateOf<String?>(null) // تخزين الشركة قيد الاستعلام لمنع تداخل عمليات الرصيد
    /**
     * Non-null means a result dialog should show; balanceInquiry fills it with the masked reply,
     * the rendered code, the SIM slot and the carrier name.
     */
    var ussdDialog by mutableStateOf<UssdDialogData?>(null)

    var toastText by mutableStateOf<String?>(null)
    var toastError by mutableStateOf(false)

    /**
     * The delayed clear only runs if the text is still this message. For example, if "A" is shown
     * and "B" follows a second later, A's timer fires at 2.8 s, finds "B", and leaves it showing.
     */
    fun showToast(msg: String, error: Boolean = false, durationMs: Long = 2800) {
        toastText = msg; toastError = error
        scope.launch { delay(durationMs); if (toastText == msg) toastText = null }
    }

    // set by the host to request the call permission
    var callPermissionCallback: ((Boolean) -> Unit)? = null
    /**
     * Returns true only when CALL_PHONE is already granted. Otherwise it shows a toast asking the
     * user to allow and tap again, fires callPermissionCallback with true, and returns false so
     * the caller stops.
     */
    fun ensureCallPermissions(onGranted: () -> Unit): Boolean {
        val p = android.Manifest.permission.CALL_PHONE
        val ok = androidx.core.content.ContextCompat.checkSelfPermission(context, p) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!ok) {
            showToast("اضغط «سماح»، ثم أعد الضغط على السهم", false, 6000)
            callPermissionCallback?.invoke(true)
            return false
        }
        return true
    }

    /**
     * Normalizes the input first, so differently formatted numbers match the stored tel; returns
     * the first match or null.
     */
    fun customerByPhone(phone: String): CustomerEntity? {
        val np = normalizeSyrianPhone(phone)
        return customers.value.find { it.tel == np }
    }

    // ═══════════════════════════════════════════════════════════
    //                     USSD EXECUTION
    // ═══════════════════════════════════════════════════════════

    fun secretsFor(carrier: Carrier): Triple<String, String, String> = Triple(
        settings.secret(carrier.name, "pass"),
        settings.secret(carrier.name, "dist"),
        settings.secret(carrier.name, "cashpass")
    )

    /**
     * The template is rendered with the carrier-adjusted amount. {cashpass} is replaced
     * afterwards, falling back to the main password when no cash password is set.
     */
    fun renderCode(profile: ProfileEntity, phone: String, code: String, amount: Double): String {
        val (pass, dist, _) = secretsFor(Carrier.valueOf(profile.carrier))
        return com.elnotro.syriatelpay.core.renderTemplate(
            profile.transferTemplate, pass, dist, code, phone, ussdAmountForCarrier(Carrier.valueOf(profile.carrier), amount)
        ).replace("{cashpass}", secretsFor(Carrier.valueOf(profile.carrier)).third.ifEmpty { pass })
    }

    /**
     * Balance templates get an empty code, an empty phone and a zero amount; only the secrets are
     * filled in.
     */
    fun renderBalanceCode(profile: ProfileEntity): String {
        val (pass, dist, _) = secretsFor(Carrier.valueOf(profile.carrier))
        return com.elnotro.syriatelpay.core.renderTemplate(profile.balanceTemplate, pass, dist, "", "", 0.0)
            .replace("{cashpass}", secretsFor(Carrier.valueOf(profile.carrier)).third.ifEmpty { pass })
    }

    /**
     * All three secrets are masked in the reply before it is returned, so dialogs and toasts built
     * from outcome.message do not show them.
     */
    suspend fun executeUssd(code: String, carrier: Carrier): UssdOutcome {
        val slot = settings.simSlotFor(carrier.name)
        val outcome = UssdEngine.execute(context, code, slot)
        val (pass, dist, cashpass) = secretsFor(carrier)
        return outcome.copy(message = UssdEngine.maskSecrets(outcome.message, listOf(pass, dist, cashpass)))
    }

    /**
     * Any in-flight inquiry blocks this one, not only one with the same key. A missing profile or
     * a blank balance template reports failure through onDone(false, null) without dialing.
     */
    fun balanceInquiry(carrier: Carrier, kind: String = "UNITS", onDone: (Boolean, Double?) -> Unit = { _, _ -> }, silent: Boolean = false) {
        val bKey = "${carrier.name}:$kind" // مفتاح الاستعلام لكل شركة ونوع
        if (balanceBusyKey != null) return
        if (!ensureCallPermissions { balanceInquiry(carrier, kind, onDone, silent) }) return
        val p = profileFor(carrier, kind, "RETAIL")
        if (p == null || p.balanceTemplate.isBlank()) { showToast("لا يوجد كود كشف رصيد لهذه الشركة", true); onDone(false, null); return }
        balanceBusyKey = bKey
        scope.launch {
            val code = renderBalanceCode(p)
            val outcome = executeUssd(code, carrier)
            // The lock is released as soon as the USSD call returns, before parsing, so a slow
            // parse never blocks the next inquiry.
            balanceBusyKey = null
            val updated = updateBalanceFromResponse(carrier, kind, outcome.message, "استعلام")
            val balVal = extractBalance(outcome.message)
            // حفظ آخر نتيجة رصيد للواجهة
            if (outcome.message.isNotBlank() && kind == "UNITS") {
                // Stores the formatted number when one was extracted, otherwise the first 60
                // characters of the reply. Only UNITS inquiries update the saved value.
                val shortMsg = balVal?.let { fmt(it) } ?: outcome.message.take(60)
                if (carrier == Carrier.MTN) settings.lastBalanceMtn = shortMsg else settings.lastBalanceSyriatel = shortMsg
            }
            val low = settings.lowBalanceThreshold
            // A threshold of 0 disables the warning. With a threshold of 500 and a parsed balance
            // of 320, a 5-second error toast appears.
            if (balVal != null && low > 0 && balVal < low) {
                showToast("تنبيه: الرصيد منخفض (${fmt(balVal)})", true, 5000)
            }
            uiTick++
            val parsed = parseBalanceResponse(outcome.message)
            // Silent mode skips the dialog. Success means the stored balance was updated or a
            // number was parsed.
            if (silent) { if (balVal == null) showToast("ما وصل رصيد واضح من الشركة", true); onDone(updated || balVal != null, balVal); return@launch }
            // تضمين الرصيد في عنوان النافذة
            val title = if (balVal != null)
                "كشف الرصيد: ${balanceText(balVal)} وحدة"
            else when (parsed) { UssdStatus.SUCCESS -> "كشف الرصيد"; UssdStatus.FAILED -> "تعذّر كشف الرصيد"; else -> "لم يصل رد واضح" }
            val body = outcome.message.ifBlank { "تعذّر تنفيذ الاستعلام." }
            val simSlot = settings.simSlotFor(carrier.name)
            ussdDialog = UssdDialogData(
                status = title,
                message = body,
                kind = parsed,
                fullCode = code,
                simSlot = simSlot,
                carrierName = carrier.name
            )
            onDone(updated || balVal != null, balVal)
        }
    }

    // ═══════════════════════════════════════════════════════════
    //                 OPERATION INQUIRY (السجل)
    // ═══════════════════════════════════════════════════════════

    fun operationInquiry(carrier: Carrier, opNumber: Int, onDone: (String) -> Unit) {
        // Shares the balance lock, so an operation lookup cannot overlap a balance check.
        if (balanceBusyKey != null) { onDone("⏳ في استعلام عم يتنفذ هلق، استنى يخلص أولاً."); return }
        val (pass, dist, _) = secretsFor(carrier)
        // Syriatel lookups need both the password and the distributor code; other carriers go
        // ahead without this check.
        if (carrier == Carrier.SYRIATEL && (pass.isBlank() || dist.isBlank())) {
            onDone("أدخل كلمة سر سيريتل ورمز الموزع من الإعدادات أولاً — ما نفذت شي.")
            return
        }
        if (!ensureCallPermissions { operationInquiry(carrier, opNumber, onDone) }) {
            onDone("طلبت إذن الاتصال من النظام — اضغط «سماح» وبينفذ الاستعلام فوراً.")
            return
        }
        // The lock is set here and not released in this method; runOperationInquiry receives this
        // AppState.
        balanceBusyKey = "${carrier.name}:OPINQ"
        scope.launch {
            runOperationInquiry(carrier, dist, pass, opNumber, this@AppState, onDone)
        }
    }
    // ═══════════════════════════════════════════════════════════
    //                        ASSISTANT
    // ═══════════════════════════════════════════════════════════

    fun assistantTransferPlan(carrier: Carrier, kind: String, amountOld: Double, mode: String = "PRICE"): Plan? {
        // Zero or negative amounts yield no plan.
        if (amountOld <= 0) return null
        val p = profileFor(carrier, kind, "RETAIL") ?: return null
        if (p.freeAmount) {
            // For free-amount profiles the ratio comes from the sale price and quantity. For
            // example, a price of 1100 for 1000 gives 1.1: FULL mode turns 1000 into 1100, and the
            // other mode turns 1100 back into 1000. A quantity of 0 falls back to 1.0.
            val perUnit = if (p.saleQty > 0) p.salePrice / p.saleQty else 1.0
            return if (mode == "FULL") {
                val newAmt = amountOld * perUnit
                Plan(listOf(PlanItem(amountOld, newAmt, 1)), amountOld, newAmt, 1)
            } else {
                val oldAmt = amountOld / perUnit
                Plan(listOf(PlanItem(oldAmt, amountOld, 1)), oldAmt, amountOld, 1)
            }
        }
        val cats = catsFor(carrier, kind)
        if (cats.isEmpty()) return null
        // FULL mode searches by units and takes the over result; any other mode searches by price.
        return if (mode == "FULL") unitsSearch(amountOld, cats.map { Cat(it.price, it.units) }).over
               else priceSearch(amountOld, cats.map { Cat(it.price, it.units) })
    }

}
