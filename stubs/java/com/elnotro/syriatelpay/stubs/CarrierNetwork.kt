/*
 * STAND-IN FOR THE CARRIER NETWORK (Syriatel and MTN) behind TelephonyManager.sendUssdRequest,
 * which Robolectric never answers. ShadowCarrierNetwork is registered in
 * src/test/resources/robolectric.properties; it takes the carrier from the SIM the request is sent
 * on (the subscription's carrier name, as listed by installSims) and lets CarrierNetwork answer the
 * codes of the app's templates (data/Seeds.kt) on the caller's handler: transfers, balance
 * inquiries and the operation inquiry. An unknown code, or a SIM of no known carrier, fails through
 * onReceiveUssdResponseFailed. Settings: the public maps pass, dist and balances (reset() restores
 * the defaults below).
 */
package com.elnotro.syriatelpay.stubs

import android.content.Context
import android.os.Build
import android.os.Handler
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowTelephonyManager
import java.util.Locale

object CarrierNetwork {
    /** The secret code the network accepts per carrier ("SYRIATEL", "MTN"). */
    val pass = mutableMapOf<String, String>()
    /** Syriatel's distributor code, asked by its balance and operation inquiries. */
    val dist = mutableMapOf<String, String>()
    /** Balance per line "CARRIER:KIND" (UNITS or BILLS), in the amounts the carrier's codes carry. */
    val balances = mutableMapOf<String, Double>()
    /** Transfers per carrier, oldest first, as the operation inquiry tells them. */
    private val log = mutableMapOf<String, MutableList<String>>()

    private const val WRONG_SECRET = "كلمة السر غير صحيحة، لم تتم العملية."

    init { reset() }

    fun reset() {
        pass["SYRIATEL"] = "1234"; dist["SYRIATEL"] = "5678"; pass["MTN"] = "4321"
        balances.putAll(mapOf("SYRIATEL:UNITS" to 50000.0, "SYRIATEL:BILLS" to 50000.0, "MTN:UNITS" to 500.0, "MTN:BILLS" to 500.0))
        log.clear()
    }

    /** Lists two SIMs: Syriatel in slot 0 (subscription 1) and MTN in slot 1 (subscription 2). */
    fun installSims(context: Context) {
        fun sim(id: Int, slot: Int, name: String) = SubscriptionInfoBuilder.newBuilder()
            .setId(id).setSimSlotIndex(slot).setCarrierName(name).setDisplayName(name).buildSubscriptionInfo()
        shadowOf(context.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(sim(1, 0, "Syriatel"), sim(2, 1, "MTN"))
    }

    /** The network's reply to [code] sent on a [carrier] SIM; null for a code it does not know. */
    fun answer(carrier: String, code: String): String? {
        if (!code.matches(Regex("""\*[0-9.*]+#"""))) return null
        val f = code.trim('*', '#').split('*')
        val kinds = mapOf("1" to "UNITS", "5" to "BILLS")
        return if (carrier == "MTN") when {
            f.size == 4 && (f[0] == "150" || f[0] == "154") ->
                transfer("MTN", if (f[0] == "150") "UNITS" else "BILLS", f[1] == pass["MTN"], f[3], f[2])
            f == listOf("155", "1") ->
                "رصيدك الحالي ${n(balances.getValue("MTN:UNITS"))} وحدة. رصيد الفواتير ${n(balances.getValue("MTN:BILLS"))} ل.س."
            f == listOf("155", "3") ->
                log["MTN"]?.takeLast(3)?.reversed()?.joinToString("\n", "آخر التحويلات:\n") ?: "لا توجد تحويلات سابقة."
            else -> null
        } else when {
            f.size == 7 && f[0] == "150" && f[1] == "1" && f[3] in kinds && f[5] == f[6] ->
                transfer("SYRIATEL", kinds.getValue(f[3]), f[2] == pass["SYRIATEL"], f[4], f[5])
            f.size == 5 && f[0] == "150" && f[1] == "2" && f[4] in kinds -> when {
                f[2] != dist["SYRIATEL"] || f[3] != pass["SYRIATEL"] -> WRONG_SECRET
                else -> "رصيدك الحالي ${n(balances.getValue("SYRIATEL:" + kinds.getValue(f[4])))} ${unit(kinds.getValue(f[4]))}."
            }
            f.size in 4..5 && f[0] == "150" && f[1] == "6" -> {
                val nth = f.getOrNull(4)?.toIntOrNull() ?: 1
                val ops = log["SYRIATEL"].orEmpty()
                when {
                    f[2] != dist["SYRIATEL"] || f[3] != pass["SYRIATEL"] -> WRONG_SECRET
                    nth in 1..ops.size -> "العملية رقم $nth: ${ops[ops.size - nth]}."
                    else -> "لا توجد عملية بهذا الرقم."
                }
            }
            else -> null
        }
    }

    private fun transfer(carrier: String, kind: String, secretOk: Boolean, amountText: String, num: String): String? {
        val amount = amountText.toDoubleOrNull()?.takeIf { it > 0 } ?: return null
        if (!secretOk) return WRONG_SECRET
        val key = "$carrier:$kind"
        val bal = balances.getValue(key)
        if (amount > bal) return "رصيدك غير كاف لإتمام العملية. رصيدك الحالي ${n(bal)} ${unit(kind)}."
        balances[key] = bal - amount
        val what = if (kind == "BILLS") "تسديد ${n(amount)} ل.س لفاتورة الرقم $num" else "تحويل ${n(amount)} وحدة إلى الرقم $num"
        log.getOrPut(carrier) { mutableListOf() }.add(what)
        return "تم $what بنجاح. رصيدك الحالي ${n(bal - amount)} ${unit(kind)}."
    }

    private fun unit(kind: String) = if (kind == "BILLS") "ل.س" else "وحدة"

    private fun n(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.US, "%.2f", v)
}

@Implements(TelephonyManager::class)
class ShadowCarrierNetwork : ShadowTelephonyManager() {
    /** A manager scoped to [subId] even when no test registered one, as on a phone. */
    @Implementation(minSdk = Build.VERSION_CODES.N)
    override fun createForSubscriptionId(subId: Int): TelephonyManager =
        super.createForSubscriptionId(subId) ?: TelephonyManager(RuntimeEnvironment.getApplication(), subId)

    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected fun sendUssdRequest(request: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        val tm = realTelephonyManager
        val name = RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager::class.java)
            ?.getActiveSubscriptionInfo(tm.subscriptionId)?.carrierName?.toString().orEmpty().lowercase()
        val carrier = when { "mtn" in name -> "MTN"; "syriatel" in name -> "SYRIATEL"; else -> null }
        val reply = carrier?.let { CarrierNetwork.answer(it, request) }
        handler.post {
            if (reply != null) callback.onReceiveUssdResponse(tm, request, reply)
            else callback.onReceiveUssdResponseFailed(tm, request,
                if (carrier == null) TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL else TelephonyManager.USSD_RETURN_FAILURE)
        }
    }
}
