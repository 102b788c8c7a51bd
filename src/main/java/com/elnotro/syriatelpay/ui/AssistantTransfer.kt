/*
 * Sends a transfer plan as one USSD request per item repetition, in order, and stops at the first
 * request that does not succeed. The run is reduced to a SUCCESS, FAILED or UNKNOWN status, the
 * sent totals and a purchase cost, all stored as one OperationEntity on the IO dispatcher. It then
 * vibrates, runs the optional backup and reports through onDone, and the finally block always
 * clears both busy flags.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.core.UssdStatus
import com.elnotro.syriatelpay.core.plainNum
import com.elnotro.syriatelpay.core.proportionalCostOld
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import com.elnotro.syriatelpay.ussd.UssdOutcome

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ينفّذ خطة التحويل بنداً بنداً، كل بند بـ USSD مستقلة، ويحدّث الرصيد من ردّ الشركة،
 * ويتوقف عند أول بند لم ينجح. العملية تُسجَّل بالسجل بكيان واحد مهما تعدّدت البنود،
 * ثم يُبلَّغ المستخدم بالنتيجة عبر [onDone].
 * يُعاد الكيان المسجَّل برقمه (null عند الخطأ).
 * [note] ملاحظة العملية حين تكتمل أو تفشل كلها.
 */
internal suspend fun AppState.runAssistantTransfer(
    plan: Plan,
    profile: ProfileEntity,
    destDigits: String,  // الرقم المستلم
    carrier: Carrier,
    kind: String,
    custName: String,
    mode: String,        // wallet mode
    amountOld: Double,
    onDone: (String) -> Unit,
    note: String = "عبر حوّلي AI",
): OperationEntity? {
    return try {
    // كل بند يتكرر بعدد مرّاته كزوج (الرصيد، السعر).
    val entries = plan.items.flatMap { item ->
        List(item.count) { item.units to item.price }
    }
    val results = mutableListOf<UssdOutcome>()
    var sentUnits = 0.0     // الرصيد المُحوَّل فعلاً (عند تعذّر الإكمال)
    var sentPrice = 0.0
    var doneCount = 0
    // Example: items (units 10, count 2) and (units 5, count 1) give three sends of 10, 10 and 5;
    // if the second fails, doneCount is 1 and the loop ends.
    for ((bal, price) in entries) {
        val code = renderCode(profile, destDigits, "", bal)
        val o = executeUssd(code, carrier)
        results.add(o)
        // Runs for every response, failed ones included, so the stored balance follows whatever
        // the carrier reported.
        updateBalanceFromResponse(carrier, kind, o.message, "تحويل")
        if (o.status == UssdStatus.SUCCESS) {
            sentUnits += bal; sentPrice += price
            doneCount++
        } else break  // عند أيّ عطل نتوقف
    }
    // An empty plan yields zero entries, so allSent is true and the status becomes SUCCESS with
    // nothing sent.
    val allSent = doneCount == entries.size
    val anySent = doneCount > 0
    val status = when {
        allSent -> "SUCCESS"
        // FAILED only when nothing went through and the first reply was an explicit failure; any
        // other outcome stays UNKNOWN.
        !anySent -> if (results.firstOrNull()?.status == UssdStatus.FAILED) "FAILED" else "UNKNOWN"
        else -> "UNKNOWN" // تحويل جزئي: أمر قيد التأكيد من الشركة
    }

    // Plan totals are kept when everything or nothing was sent; only a partial run records the
    // accumulated sent amounts.
    val totalUnits = if (!anySent || allSent) plan.totalUnits else sentUnits
    val totalPrice = if (!anySent || allSent) plan.totalPrice else sentPrice
    // التكلفة نسبة من سعر الشراء لما نُفِّذ فعلاً.
    val purchase = settings.purchaseCost(carrier.name)
    val categories = catsFor(carrier, kind)
    // Each item's buy price comes from the carrier category with equal price and units when that
    // buy price is positive, otherwise the selling price is used, multiplied by the item count.
    val totalBuyPrice = plan.items.sumOf { item ->
        (categories.firstOrNull { it.price == item.price && it.units == item.units }?.buyPrice?.takeIf { it > 0.0 } ?: item.price) * item.count
    }
    // Without a configured cost, the buy price is scaled by the sent share: buy total 900, plan
    // price 1000 and sent 500 give 450; a zero plan price falls back to the sent price.
    val cost = if (purchase != null) proportionalCostOld(totalUnits, purchase.first, purchase.second)
    else if (plan.totalPrice > 0) totalBuyPrice * (totalPrice / plan.totalPrice) else totalPrice

    val now = System.currentTimeMillis()
    val customer = customerByPhone(destDigits)
    // failed is also set for UNKNOWN, and in FULL mode the amountOld argument is stored as the
    // units target while the plan price becomes the price target.
    val op = OperationEntity(
        ts = now,
        dateStr = dateStr(now), timeStr = timeStr(now),
        carrier = carrier.name, kind = kind, mode = profile.mode,
        phone = destDigits, name = if (custName.isBlank()) customer?.name ?: destDigits else custName,
        units = totalUnits, price = totalPrice, cost = cost,
        debt = settings.debtByDefault, failed = status == "FAILED" || status == "UNKNOWN",
        status = status,
        response = results.joinToString("\n") { it.message }.trim(),
        note = if (!allSent && anySent) "غير مكتملة: تم $doneCount من ${entries.size}" else note,
        itemsJson = JSONArray().apply {
            plan.items.forEach { put(JSONObject().put("u", plainNum(it.units)).put("p", plainNum(it.price)).put("total", it.count)) }
        }.toString(),
        targetP = if (mode == "FULL") plan.totalPrice else amountOld,
        targetU = if (mode == "FULL") amountOld else plan.totalUnits,
        profileId = profile.id, customerId = customer?.id,
    )
    val id = withContext(Dispatchers.IO) { insertOperationId(this@runAssistantTransfer, op) }
    onTransferExecuted()
    vibrate(if (allSent) longArrayOf(0, 30, 15, 30, 15, 80) else longArrayOf(0, 45, 25, 45))
    autoBackupIfEnabled()

    val responses = results.joinToString("\n") { it.message }.trim()
    // Partial transfers fall into the else branch, which warns against resending before checking
    // the balance.
    onDone(when (status) {
        "SUCCESS" -> buildString {
            append("تم التحويل بنجاح لـ${op.name} (${destDigits}) — ${if (carrier == Carrier.MTN) "MTN" else "سيرياتل"}\n")
            append("• الرصيد: ${unitsText(totalUnits)} وحدة • السعر: ${moneyPlain(totalPrice, true)}")
            append("\n• سجلتها بالسجل")
            if (responses.isNotBlank()) append("\n رد الشركة: $responses")
        }
        "FAILED" -> buildString {
            append("فشل التحويل لـ${op.name} (${destDigits}) — ما انتقل رصيد، وسجلتها فاشلة بالسجل.")
            if (responses.isNotBlank()) append("\n رد الشركة: $responses")
        }
        else -> buildString {
            append("نتيجة التحويل لـ${op.name} (${destDigits}) غير مؤكدة من رد الشركة — سجلتها غير مؤكدة، لا تعيد الإرسال قبل ما تكشف رصيدك.")
            if (responses.isNotBlank()) append("\n رد الشركة: $responses")
        }
    })
    op.copy(id = id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any other throwable from sending, logging or backup ends here, still giving the user a
        // message; a cancellation goes on to the caller.
        onDone("تعذّر تنفيذ التحويل: ${e.message ?: "خطأ غير معروف"} — تحقق من السجل والرصيد قبل أي إعادة.")
        null
    } finally {
        assistantTransferBusy = false
        busy = false
    }
}
