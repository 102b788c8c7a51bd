/*
 * The assistant's answer engine: turns one parsed question into the reply the chat shows. Figures
 * are computed from the app's own data (operations, customers, payments, categories, the stored
 * balances); small talk and help come from fixed lines; settings commands and app actions are
 * carried out here. What the screen has to do besides showing the text (open a tab, show the
 * transfer card, offer choices, ask before a delete, take the next message as the user's name)
 * travels in the reply's fields. Money is old SYP inside and shown in the chosen currency scale.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.mutableStateOf
import com.elnotro.syriatelpay.core.AppAction
import com.elnotro.syriatelpay.core.AssistantConversation
import com.elnotro.syriatelpay.core.AssistantIntent
import com.elnotro.syriatelpay.core.AssistantQuery
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.ChatTurn
import com.elnotro.syriatelpay.core.CurrencyScale
import com.elnotro.syriatelpay.core.NEW_TO_OLD_FACTOR
import com.elnotro.syriatelpay.core.OpLite
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.core.ResolvedCustomer
import com.elnotro.syriatelpay.core.UssdStatus
import com.elnotro.syriatelpay.core.answerConversationQuestion
import com.elnotro.syriatelpay.core.answerFactQuestion
import com.elnotro.syriatelpay.core.carrierForPrefix
import com.elnotro.syriatelpay.core.currencyLabelAr
import com.elnotro.syriatelpay.core.dateLabelAr
import com.elnotro.syriatelpay.core.extractBalance
import com.elnotro.syriatelpay.core.fuzzyNameScore
import com.elnotro.syriatelpay.core.inRange
import com.elnotro.syriatelpay.core.isNameAsk
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.normalizeAssistantText
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.core.opsInRange
import com.elnotro.syriatelpay.core.parseUssdResponse
import com.elnotro.syriatelpay.core.periodLabelAr
import com.elnotro.syriatelpay.core.periodRange
import com.elnotro.syriatelpay.core.plainNum
import com.elnotro.syriatelpay.core.relevantMemoryExcerpts
import com.elnotro.syriatelpay.core.runAssistantSelfTest
import com.elnotro.syriatelpay.core.salesByDay
import com.elnotro.syriatelpay.core.salesByHour
import com.elnotro.syriatelpay.core.summarize
import com.elnotro.syriatelpay.core.summarizeMemory
import com.elnotro.syriatelpay.core.synthesizeExcerpts
import com.elnotro.syriatelpay.core.topBuyers
import com.elnotro.syriatelpay.core.window
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import com.elnotro.syriatelpay.export.carrierLabel

/**
 * One reply. [kind] picks ReplyPhrasing's opener ("analysis" takes one of CORPUS_OPENERS) and
 * [closer] lets a closing prompt follow; [runBalance] and [runOpInquiry] start a USSD inquiry at
 * once, [balanceChoices] and [opCarriers] offer the lines to choose from first.
 */
internal data class AssistantReply(
    val text: String,
    val kind: String? = null,
    val closer: Boolean = false,
    val navigate: String? = null,
    val transfer: PendingTransfer? = null,
    val transferChoices: List<CustomerEntity>? = null,
    val balanceChoices: List<Triple<String, String, String>>? = null,
    val runBalance: Triple<String, String, String>? = null,
    val opCarriers: List<Carrier>? = null,
    val runOpInquiry: Carrier? = null,
    val opNumber: Int = 0,
    val confirmDelete: Any? = null,
    val nameAsk: Boolean = false,
)

/** A transfer prepared by chat that waits for the confirm card; [amountOld] is the price, or the units in FULL mode. */
internal data class PendingTransfer(
    val label: String,
    val name: String,
    val phone: String,
    val amountOld: Double,
    val kind: String,
    val mode: String,
)

/**
 * Any kind other than "BILLS", null included, reads as prepaid.
 */
private fun kindLabel(kind: String?) = if (kind == "BILLS") "لاحق الدفع" else "مسبق الدفع"

/** "سيرياتل مسبق الدفع": a line as the balance and transfer texts name it. */
internal fun lineLabel(carrier: String, kind: String) = "${carrierLabel(carrier)} ${kindLabel(kind)}"

/**
 * The field order must match OpLite's constructor, because summarize, topBuyers, salesByDay and
 * salesByHour read these lite copies.
 */
private fun OperationEntity.lite() = OpLite(ts, price, units, debt, failed, phone, name)

/** The question's period (or date label), then its carrier and kind when it names them. */
private fun AssistantQuery.scopeLabel(): String =
    dateLabel.ifBlank { periodLabelAr(period) } +
        (carrier?.let { " — ${carrierLabel(it.name)}" } ?: "") + (kind?.let { " ${kindLabel(it)}" } ?: "")

/** Money with its currency word, hidden like every figure while the money is hidden. */
private fun AppState.cash(v: Double) = if (hideMoney) "••••" else moneyPlain(v, true)

/** What the customer owes, as the customer list computes it: opening balance plus debt operations, minus payments, plus purchases. */
private fun owed(c: CustomerEntity, ops: List<OperationEntity>, payments: List<PaymentEntity>): Double {
    // Payments are split by isPurchase only. Purchases add to the balance and every other payment
    // subtracts from it.
    val mine = payments.filter { it.customerId == c.id }
    // An operation counts if it is not failed, is marked debt, and matches by phone or by
    // customerId; one that matches both is still counted once. Example: opening 1000 + debt 3000 −
    // payments 1500 + purchases 500 = 3000 owed.
    return c.openingBalance + ops.filter { !it.failed && it.debt && (it.phone == c.tel || it.customerId == c.id) }.sumOf { it.price } -
        mine.filter { !it.isPurchase }.sumOf { it.amount } + mine.filter { it.isPurchase }.sumOf { it.amount }
}

/** The customers a phone names exactly, else those whose name scores 45 or more against [name], best first. */
internal fun findCustomers(customers: List<CustomerEntity>, name: String, phone: String): List<CustomerEntity> {
    // With no phone given, the name itself is tried as a phone, so a typed "0933123456" still
    // matches exactly.
    val tel = normalizeSyrianPhone(phone.ifBlank { name })
    // A valid phone returns only exact tel matches. If none match, the result is empty and no name
    // search follows.
    if (isValidSyrianPhone(tel)) return customers.filter { it.tel == tel }
    if (name.isBlank()) return emptyList()
    // Names scoring below 45 are dropped, and the rest are ordered by BySecondDescending.
    return customers.map { it to fuzzyNameScore(it.name, name) }.filter { it.second >= 45 }
        .sortedWith(BySecondDescending()).map { it.first }
}

/** The conversation's customer resolver: a phone matches exactly, otherwise the best name. */
internal fun AppState.resolveAssistantCustomer(name: String, phone: String): ResolvedCustomer? =
    findCustomers(customers.value, name, phone).firstOrNull()?.let { ResolvedCustomer(it.name, it.tel) }

/**
 * This line uses the stored dateStr and timeStr. The status word is failed first, then debt, else
 * success. The text serves both the operation browse replies and the delete confirmation.
 */
private fun AppState.opLine(op: OperationEntity): String =
    "${op.name.ifBlank { op.phone }} (${op.phone}) — ${lineLabel(op.carrier, op.kind)}\n" +
        "• الرصيد: ${balanceText(op.units)} وحدة • السعر: ${cash(op.price)}\n" +
        "• ${op.dateStr} ${op.timeStr} • ${when { op.failed -> "فاشلة"; op.debt -> "دين"; else -> "ناجحة" }}"

/**
 * Each item shows its units, with "×count" only when count is above 1, and items are joined by " +
 * ".
 */
private fun AppState.planItems(plan: Plan) =
    plan.items.joinToString(" + ") { "${unitsText(it.units)}${if (it.count > 1) "×${it.count}" else ""}" }

/**
 * JOKES is indexed by the conversation's turn count, so successive jokes rotate through the list.
 */
private val JOKES = listOf(
    "زبون سأل صاحب محل الرصيد: عندك وحدات؟ قله: عندي، بس بدها وحدة منك كمان — وحدة صبر 😄",
    "واحد حوّل رصيد لرقم غلط، اتصل فيه وقله رجعلي الرصيد، قله: هاد مو رصيد، هاد رزق 😄",
    "سألوا الموبايل: ليش دايماً تعبان؟ قال: من كتر ما بشحنوني وما حدا بيسألني كيفك 😄",
)

/**
 * The reply to [q]. [raw] is the message as typed, [turns] the chat window before it; [customers],
 * [ops] and [payments] are the lists the screen shows. Settings commands and app actions are
 * applied before the reply returns; deletes only ask (confirmDelete).
 */
internal suspend fun AppState.assistantAnswer(
    q: AssistantQuery,
    raw: String,
    turns: List<ChatTurn>,
    conversation: AssistantConversation,
    now: Long,
    customers: List<CustomerEntity>,
    ops: List<OperationEntity>,
    payments: List<PaymentEntity>,
): AssistantReply {
    // The scope label is built once and shared by every reply that names the period.
    val label = q.scopeLabel()
    // The question's operations: its window (or all time), its carrier and its kind when named.
    fun scoped(allTime: Boolean = false) = ops.filter {
        (allTime || inRange(it.ts, q.window(now))) && (q.carrier == null || it.carrier == q.carrier.name) &&
            (q.kind == null || it.kind == q.kind)
    }
    // Only the note texts are passed to the memory helpers below.
    val notes = memoryNotes.map { it.text }
    return when (q.intent) {
        // Counting comes first, so with no successful operations the reply never looks at
        // profitTotals. A null net means some operations lack a purchase cost, and then the sales
        // figure is shown with unknownOps instead.
        AssistantIntent.PROFIT -> {
            val list = scoped()
            val p = profitTotals(list)
            val count = list.count { !it.failed }
            AssistantReply(when {
                count == 0 -> "ما في مبيعات $label لحتى احسب ربح."
                p.net != null -> "ربحك $label: ${cash(p.net)}\nالمبيعات ${cash(p.sales)} ناقص كلفة الشراء ${cash(p.cost)}، من $count عملية."
                else -> "مبيعاتك $label ${cash(p.sales)}، بس ${p.unknownOps} عملية ما إلها كلفة شراء، فما بقدر احسب الربح الصافي. حدد سعر الشراء من الإعدادات."
            }, "profit", closer = true)
        }
        AssistantIntent.SALES, AssistantIntent.TRANSFERS -> {
            // TRANSFERS and SALES share this summary and differ only in the wording of the first
            // sentence. The debt and failed lines below are added to both.
            val s = summarize(scoped().map { it.lite() })
            AssistantReply(buildString {
                if (s.count == 0) append("ما في عمليات ناجحة $label.")
                else if (q.intent == AssistantIntent.TRANSFERS) append("عملت ${s.count} عملية $label بمجموع ${cash(s.total)}.")
                else append("مبيعاتك $label: ${cash(s.total)} من ${s.count} عملية (${balanceText(s.units)} وحدة).")
                if (s.debt > 0) append("\nمنها ${cash(s.debt)} دين (${s.debtCount} عملية).")
                if (s.failedCount > 0) append("\nوفي ${s.failedCount} عملية فاشلة ما انحسبت.")
            }, "sales", closer = true)
        }
        AssistantIntent.DEBTS -> {
            // Balances at or below 0.005 are treated as paid, to ignore rounding remainders. The
            // sum covers every debtor, but the list shows only the first max(topN, 10), largest
            // first.
            val owing = customers.map { it.name to owed(it, ops, payments) }.filter { it.second > 0.005 }.sortedByDescending { it.second }
            AssistantReply(
                if (owing.isEmpty()) "ما حدا عليه دين، كل زباينك مسددين."
                else "عليهم دين ${owing.size} زبون، المجموع ${cash(owing.sumOf { it.second })}:\n" +
                    owing.take(maxOf(q.topN, 10)).joinToString("\n") { "• ${it.first}: ${cash(it.second)}" },
                "debts", closer = true)
        }
        AssistantIntent.TOP_CUSTOMERS -> {
            // topBuyers ranks by operation count when topByCount is set, and otherwise by total.
            val top = topBuyers(scoped().map { it.lite() }, q.topByCount, q.topN)
            // The display name is the saved customer's name first. Failing that, it is the name on
            // the first operation with that phone, unless that name is blank. Otherwise it is the
            // phone itself.
            fun nameOf(phone: String) = customers.firstOrNull { it.tel == phone }?.name
                ?: ops.firstOrNull { it.phone == phone }?.name?.ifBlank { null } ?: phone
            AssistantReply(
                if (top.isEmpty()) "ما في مبيعات $label."
                else "أحسن ${top.size} زباين $label${if (q.topByCount) " حسب عدد العمليات" else ""}:\n" +
                    top.mapIndexed { i, (phone, total, n) -> "${i + 1}. ${nameOf(phone)}: ${cash(total)} ($n عملية)" }.joinToString("\n"),
                "customer", closer = true)
        }
        AssistantIntent.BEST_DAY, AssistantIntent.WORST_DAY -> {
            val days = salesByDay(scoped().map { it.lite() })
            // The day is chosen by total (second). days.size counts the days salesByDay returned.
            val d = if (q.intent == AssistantIntent.BEST_DAY) days.maxByOrNull { it.second } else days.minByOrNull { it.second }
            AssistantReply(
                if (d == null) "ما في مبيعات $label لحتى قارن الأيام."
                else "${if (q.intent == AssistantIntent.BEST_DAY) "أحسن" else "أضعف"} يوم $label كان ${dateLabelAr(d.first)}: " +
                    "${cash(d.second)} من ${d.third} عملية (من أصل ${days.size} يوم فيه بيع).",
                "analysis")
        }
        AssistantIntent.BEST_HOUR -> {
            // The first entry of salesByHour is taken as the busiest hour. The modulo wraps the
            // end hour, so hour 23 reads "23:00 to 0:00".
            val h = salesByHour(scoped().map { it.lite() }).firstOrNull()
            AssistantReply(
                if (h == null) "ما في مبيعات $label لحتى قارن الساعات."
                else "أكتر ساعة بتبيع فيها $label: من ${h.first}:00 لـ ${(h.first + 1) % 24}:00، بعت فيها ${cash(h.second)} من ${h.third} عملية.",
                "analysis")
        }
        AssistantIntent.LAST_SALE_DAY, AssistantIntent.SINCE_LAST_SALE -> {
            // The time window is ignored so the latest sale is found whatever period was asked,
            // but carrier and kind still apply.
            val lite = scoped(allTime = true).map { it.lite() }
            // The last day in salesByDay's list is reported. lastTs is the newest non-failed
            // timestamp, and both must exist or the "no sales yet" reply is given.
            val last = salesByDay(lite).lastOrNull()
            val lastTs = lite.filter { !it.failed }.mapNotNull { it.ts }.maxOrNull()
            AssistantReply(when {
                last == null || lastTs == null -> "لسا ما في مبيعات بالسجل."
                q.intent == AssistantIntent.LAST_SALE_DAY ->
                    "آخر يوم بعت فيه كان ${dateLabelAr(last.first)}: ${cash(last.second)} من ${last.third} عملية."
                else -> {
                    // Integer division picks the unit: 45 min stays "45 minutes", 150 min gives "2
                    // hours", and 1500 min gives "1 day".
                    val mins = (now - lastTs) / 60_000
                    "آخر بيع كان من " + when {
                        mins < 60 -> "$mins دقيقة"
                        mins < 24 * 60 -> "${mins / 60} ساعة"
                        else -> "${mins / (24 * 60)} يوم"
                    } + " (${dateLabelAr(last.first)})."
                }
            }, "analysis")
        }
        AssistantIntent.GENERAL -> {
            val lite = ops.map { it.lite() }
            // The summary ignores the question's scope: it always covers all carriers for today
            // and the current month.
            val today = summarize(opsInRange(lite, periodRange("today", now)))
            val month = summarize(opsInRange(lite, periodRange("month", now)))
            // net is null when some month operations lack a cost, and then the profit clause is
            // left out.
            val monthNet = profitTotals(ops.filter { inRange(it.ts, periodRange("month", now)) }).net
            AssistantReply(buildString {
                append("ملخص شغلك")
                settings.storeName.takeIf { it.isNotBlank() }?.let { append(" بـ$it") }
                append(":\n• اليوم: ${cash(today.total)} من ${today.count} عملية")
                append("\n• هالشهر: ${cash(month.total)} من ${month.count} عملية")
                if (monthNet != null && month.count > 0) append("، ربحها ${cash(monthNet)}")
                // Debtors are counted with the same 0.005 threshold as the DEBTS reply.
                append("\n• الزباين: ${customers.size}، منهم ${customers.count { owed(it, ops, payments) > 0.005 }} عليهم دين")
                append("\n• الفئات: ${categories.value.size}")
            }, "analysis", closer = true)
        }
        AssistantIntent.LAST_OPERATION, AssistantIntent.FIRST_OPERATION, AssistantIntent.OP_PREV, AssistantIntent.OP_NEXT -> {
            // Without an explicit period or start date, the whole log is searched. Operations are
            // sorted newest first, and a null ts sorts as 0, so those come last.
            val list = scoped(allTime = !q.explicitPeriod && q.dateStart == null).sortedByDescending { it.ts ?: 0L }
            // FIRST_OPERATION takes the oldest entry (lastIndex). The other three use the position
            // the conversation keeps in q.opIndex.
            val idx = if (q.intent == AssistantIntent.FIRST_OPERATION) list.lastIndex else q.opIndex
            val op = list.getOrNull(idx)
            // The oldest index is recorded when the first operation is asked for, or when the
            // index has run past the end. This rests the conversation's position on the last real
            // operation.
            if (q.intent == AssistantIntent.FIRST_OPERATION || (op == null && list.isNotEmpty())) conversation.noteOpIndex(list.lastIndex)
            AssistantReply(when {
                list.isEmpty() -> "ما في عمليات بالسجل${if (q.explicitPeriod) " $label" else ""}."
                // This covers the case where the list is not empty but the index lies beyond the
                // oldest operation.
                op == null -> "ما في عملية قبلها، هي أول عملية من ${list.size}."
                else -> "العملية ${idx + 1} من ${list.size} (من الأحدث):\n${opLine(op)}"
            }, "sales")
        }
        AssistantIntent.CUSTOMER_LOOKUP -> {
            // Only the best match is used; other customers with similar names are ignored here.
            val c = findCustomers(customers, q.customerQuery, q.phone).firstOrNull()
            val tel = normalizeSyrianPhone(q.phone.ifBlank { q.customerQuery })
            if (c == null) {
                // The phone fallback runs only when the text is a valid phone. It sums that
                // number's non-failed operations even though no customer is saved for it.
                val byPhone = ops.filter { !it.failed && isValidSyrianPhone(tel) && it.phone == tel }
                return AssistantReply(
                    if (byPhone.isNotEmpty()) "الرقم $tel مو محفوظ كزبون، بس إله ${byPhone.size} عملية بمجموع ${cash(byPhone.sumOf { it.price })}، منها ${cash(byPhone.filter { it.debt }.sumOf { it.price })} دين."
                    else "ما لقيت زبون «${q.customerQuery.ifBlank { q.phone }}». فيك تضيفه: «اضف زبون اسمه … رقمه 09…».")
            }
            // The customer is recorded in the conversation so follow-up questions can refer back
            // to them.
            conversation.noteResolvedCustomer(c.name, c.tel)
            // Failed operations are excluded and the list is sorted newest first, so firstOrNull
            // below is the latest transfer.
            val mine = ops.filter { !it.failed && (it.phone == c.tel || it.customerId == c.id) }.sortedByDescending { it.ts ?: 0L }
            val bal = owed(c, ops, payments)
            AssistantReply(buildString {
                append("${c.name} (${c.tel})\n• ")
                // A positive balance means the customer owes. A negative one means the shop owes
                // the customer. Anything within ±0.005 counts as settled.
                append(when { bal > 0.005 -> "عليه ${cash(bal)}"; bal < -0.005 -> "إله عندك ${cash(-bal)}"; else -> "ما عليه شي، حسابه مسدد" })
                append("\n• عملياته: ${mine.size} بمجموع ${cash(mine.sumOf { it.price })}")
                mine.firstOrNull()?.let { append("\n• آخر تحويل: ${it.dateStr}، ${balanceText(it.units)} وحدة بـ ${cash(it.price)}") }
            }, "customer", closer = true)
        }
        // Customers are listed by name with at most 30 shown, and the rest are only counted.
        AssistantIntent.CUSTOMER_LIST -> AssistantReply(
            if (customers.isEmpty()) "ما عندك زباين لسا. ضيف واحد: «اضف زبون اسمه سامر رقمه 0933123456»."
            else "عندك ${customers.size} زبون:\n" + customers.sortedBy { it.name }.take(30).joinToString("\n") { "• ${it.name}: ${it.tel}" } +
                (if (customers.size > 30) "\n… و${customers.size - 30} غيرهم بتبويب الزباين." else ""),
            "customer")
        AssistantIntent.CATEGORIES -> {
            // When no kind is named, the prepaid ("UNITS") categories are listed.
            val kind = q.kind ?: "UNITS"
            // There is one block per carrier, either the one named or every enabled one, with
            // blocks separated by a blank line.
            AssistantReply((q.carrier?.let { listOf(it) } ?: enabledCarriers()).joinToString("\n\n") { c ->
                val cats = catsFor(c, kind)
                if (cats.isEmpty()) "ما في فئات لـ${lineLabel(c.name, kind)}."
                else "فئات ${lineLabel(c.name, kind)} (${cats.size}):\n" +
                    cats.take(25).joinToString("\n") { "• ${unitsText(it.units)} وحدة ← ${cash(it.price)}" } +
                    (if (cats.size > 25) "\n… والباقي بتبويب الفئات." else "")
            })
        }
        AssistantIntent.AMOUNT_SUGGEST -> {
            // With no carrier named, this uses AppState's own current carrier.
            val carrier = q.carrier ?: this.carrier
            val kind = q.kind ?: "UNITS"
            // The typed amount is converted to old SYP by moneyFromInput, and both plans use that
            // same figure.
            val amountOld = moneyFromInput(q.amount)
            // The PRICE plan reads the amount as a price and returns the units it buys. The FULL
            // plan reads the same number as units and returns their price. Either plan may be
            // null.
            val pricePlan = assistantTransferPlan(carrier, kind, amountOld, "PRICE")
            val fullPlan = assistantTransferPlan(carrier, kind, amountOld, "FULL")
            AssistantReply(buildString {
                append("${lineLabel(carrier.name, kind)}:")
                pricePlan?.let { append("\n• بسعر ${cash(amountOld)} بيوصله ${unitsText(it.totalUnits)} وحدة (${planItems(it)})") }
                fullPlan?.let { append("\n• ولرصيد كامل ${unitsText(amountOld)} وحدة السعر ${cash(it.totalPrice)} (${planItems(it)})") }
                // If both plans are null, the reply is an apology. Otherwise the hint repeats the
                // amount exactly as typed.
                if (pricePlan == null && fullPlan == null) append(" ما قدرت كوّن فئات لهالمبلغ.")
                else append("\nبدك حوّلها؟ قلي «حول ${plainNum(q.amount)} لفلان».")
            })
        }
        AssistantIntent.EXPLAIN_RESPONSE -> {
            // The raw message is analysed, not the parsed query, because it holds the carrier's
            // response text. extractBalance may find no balance, giving null.
            val bal = extractBalance(raw)
            AssistantReply(buildString {
                append(when (parseUssdResponse(raw)) {
                    UssdStatus.SUCCESS -> "هاد رد نجاح من الشركة: العملية تمت ✅"
                    UssdStatus.FAILED -> "هاد رد فشل من الشركة: العملية ما تمت ❌"
                    else -> "الرد مو واضح إذا العملية نجحت أو لا، اكشف رصيدك لتتأكد."
                })
                // The text is normalised before searching for "غير كاف" so spelling variants still
                // match, and a match adds the insufficient-balance reason.
                if (normalizeAssistantText(raw).contains("غير كاف")) append("\nالسبب: رصيدك ما بيكفي.")
                bal?.let { append("\nرصيدك الحالي حسب الرد: ${balanceText(it)} وحدة.") }
            })
        }
        AssistantIntent.BALANCE -> {
            // Lines without a stored balance are collected here and returned as balanceChoices so
            // the screen can offer an inquiry. If every line has a balance, this stays null.
            val missing = mutableListOf<Triple<String, String, String>>()
            val lines = (q.carrier?.let { listOf(it) } ?: enabledCarriers()).map { c ->
                val kind = q.kind ?: "UNITS"
                val info = settings.balanceInfo(c.name, kind)
                val line = lineLabel(c.name, kind)
                if (info.value == null) { missing += Triple(c.name, kind, line); "ما عندي رصيد محفوظ لـ$line." }
                else "رصيد $line: ${balanceText(info.value)} وحدة" +
                    (if (info.ts > 0) " (آخر تحديث ${dateStr(info.ts)} ${timeStr(info.ts).take(5)}، ${info.source})" else "")
            }
            AssistantReply(lines.joinToString("\n") + if (missing.isEmpty()) "" else "\nبدك اكشفه من الشركة؟ اختار الخط.",
                "balance", balanceChoices = missing.ifEmpty { null })
        }
        AssistantIntent.BALANCE_INQUIRY -> {
            val kind = q.kind ?: "UNITS"
            val choices = (q.carrier?.let { listOf(it) } ?: enabledCarriers()).map { Triple(it.name, kind, lineLabel(it.name, kind)) }
            // With exactly one line the inquiry starts at once. Otherwise the screen offers a
            // choice.
            if (choices.size == 1) AssistantReply("عم اكشف رصيد ${choices[0].third}…", runBalance = choices[0])
            else AssistantReply("أي خط بدك اكشف رصيده؟", balanceChoices = choices)
        }
        AssistantIntent.OPERATION_INQUIRY -> {
            val carriers = q.carrier?.let { listOf(it) } ?: enabledCarriers()
            // An opNumber of 0 asks about the latest transfers rather than one numbered transfer.
            val what = if (q.opNumber > 0) "التحويلة رقم ${q.opNumber}" else "آخر التحويلات"
            if (carriers.size == 1) AssistantReply("عم استعلم عن $what…", runOpInquiry = carriers[0], opNumber = q.opNumber)
            else AssistantReply("من أي شركة بدك استعلم عن $what؟", opCarriers = carriers, opNumber = q.opNumber)
        }
        AssistantIntent.PREPARE_TRANSFER -> prepareTransfer(q, conversation, customers)
        // addMemoryNote returning false gives the "already saved" reply.
        AssistantIntent.MEMORY_SAVE -> AssistantReply(
            if (addMemoryNote(q.memoryText)) "حفظتها عندي: «${q.memoryText}». اسألني عنها وقت ما بدك."
            else "هالمعلومة محفوظة عندي من قبل.")
        AssistantIntent.MEMORY_RECALL -> {
            // At most three excerpts are used. A blank query skips the search and falls through to
            // a summary of all notes.
            val found = if (q.memoryQuery.isBlank()) emptyList() else relevantMemoryExcerpts(q.memoryQuery, notes, 3)
            AssistantReply(when {
                notes.isEmpty() -> "ما حفظت شي عنك لسا. قلي «تذكر إن …» وبحفظها."
                found.isNotEmpty() -> "هاد اللي بتذكره: ${synthesizeExcerpts(found)}"
                q.memoryQuery.isNotBlank() -> "ما قلتلي شي عن «${q.memoryQuery}»."
                else -> "هاد اللي بتذكره عنك: ${summarizeMemory(notes.joinToString(". "))}"
            })
        }
        AssistantIntent.USER_FACT -> {
            // When the answer asks for the user's name, isNameAsk sets nameAsk so the screen
            // treats the next message as that name.
            val answer = answerFactQuestion(raw, notes, ownerName, settings.storeName)
                ?: "ما عندي معلومة عن هالشي. قلي «تذكر إن …» وبحفظها."
            AssistantReply(answer, nameAsk = isNameAsk(answer))
        }
        AssistantIntent.CONVERSATION -> AssistantReply(
            answerConversationQuestion(q.conversationAction, turns, q.conversationNumbers) ?: "لسا ما حكينا بشي قبل هالسؤال.")
        AssistantIntent.SETTINGS_COMMAND -> AssistantReply(applySettingsCommand(q.settingKey, q.settingValue))
        // If appAction is null, the parse found no action and the "did not understand" reply is
        // given.
        AssistantIntent.APP_ACTION -> q.appAction?.let { appAction(it, customers, ops, now) } ?: AssistantReply("ما فهمت شو بدك اعمل.")
        AssistantIntent.SELF_TEST -> AssistantReply(runAssistantSelfTest(now))
        AssistantIntent.OPEN_LOG -> AssistantReply("فتحتلك السجل.", navigate = "log")
        AssistantIntent.OPEN_CUSTOMERS -> AssistantReply("فتحتلك الزباين.", navigate = "customers")
        AssistantIntent.OPEN_SETTINGS -> AssistantReply("فتحتلك الإعدادات.", navigate = "settings")
        AssistantIntent.OPEN_PAY -> AssistantReply("فتحتلك صفحة التحويل.", navigate = "pay")
        AssistantIntent.HELP -> AssistantReply(
            "هي الشغلات اللي بقدر ساعدك فيها:\n" +
                "• الأرقام: «شو ربحي اليوم؟»، «قديش بعت هالشهر؟»، «كم عملية عملت مبارح؟»، «أحسن يوم»، «أكتر ساعة بيع»\n" +
                "• الزباين: «مين عليه دين؟»، «حساب أبو محمد»، «أحسن زبون»، «قايمة زبايني»\n" +
                "• التحويل: «حول 200 لأبو محمد» وبتأكد منك قبل ما نفّذ، «اكشف رصيدي»، «استعلم عن تحويلة رقم 123»\n" +
                "• السجل: «آخر عملية»، «واللي قبلها»، «علم العملية فاشلة»، «اضف زبون اسمه سامر رقمه 09…»\n" +
                "• الإعدادات: «خلي العملة جديدة»، «اخفي قسم MTN»، «الوضع الليلي»\n" +
                "• الذاكرة: «تذكر إن أبو محمد بيدفع يوم الخميس»، «شو بتتذكر عني؟»",
            closer = true)
        AssistantIntent.GREETING -> AssistantReply(
            "أهلين${if (ownerName.isBlank()) "" else " $ownerSuffix"}! أنا حوّلي، مساعدك بالمحل. اسألني عن ربحك ومبيعاتك وديون زباينك، أو قلي «حول 200 لفلان».",
            closer = true)
        AssistantIntent.HOW_ARE_YOU -> AssistantReply("الحمد لله، تمام وجاهز إشتغل معك. كيف الشغل اليوم؟", closer = true)
        AssistantIntent.THANKS -> AssistantReply("تكرم عينك${if (ownerName.isBlank()) "" else " $ownerSuffix"}! إذا بدك شي تاني أنا هون.", closer = true)
        AssistantIntent.GOODBYE -> AssistantReply("الله معك! وقت ما ترجع بتلاقيني هون.")
        AssistantIntent.NAME -> AssistantReply("أنا حوّلي، مساعدك بالتطبيق. بشتغل على جهازك بلا إنترنت وبحسب أجوبتي من سجلك مباشرة.")
        AssistantIntent.PERSONALITY -> AssistantReply("أنا برنامج اسمه حوّلي، لا إلي عمر ولا بيت: ساكن بتلفونك وشغلتي ساعدك بحسابات محلك وتحويلاتك.")
        // The double modulo keeps the index between 0 and 2 even for a negative count. For
        // example, turnCount 4 gives 1 and -1 gives 2.
        AssistantIntent.JOKE -> AssistantReply(JOKES[(conversation.context.turnCount % JOKES.size + JOKES.size) % JOKES.size])
        AssistantIntent.GENERAL_KNOWLEDGE -> AssistantReply("هالسؤال برا اختصاصي: أنا بشتغل بلا إنترنت وبعرف بس شغل محلك، المبيعات والربح والزباين والتحويلات.")
        AssistantIntent.META -> AssistantReply(
            "بفهم كلامك باللهجة: بحدد شو بدك (ربح، مبيعات، زبون…) والفترة والشركة، وبحسب الجواب من سجلك مباشرة. " +
                "وبتذكر آخر رسائلنا، فيك تسألني «والمبارح؟» أو «وهو كم عليه؟» بعد أي سؤال.")
        // "Why" is answered from the intent of the previous question, not from this one.
        AssistantIntent.WHY -> AssistantReply(when (conversation.context.lastIntent) {
            AssistantIntent.PROFIT -> "الربح = المبيعات الناجحة ناقص كلفة شرائها (من سعر الشراء بالإعدادات أو كلفة كل عملية). العمليات الفاشلة ما بتنحسب."
            AssistantIntent.SALES, AssistantIntent.TRANSFERS -> "جمعت العمليات الناجحة بالفترة اللي سألت عنها، والفاشلة حسبتها لحال."
            AssistantIntent.DEBTS, AssistantIntent.CUSTOMER_LOOKUP -> "الدين = الرصيد السابق + عمليات الدين − الدفعات + المشتريات، لكل زبون."
            AssistantIntent.BEST_DAY, AssistantIntent.TOP_CUSTOMERS -> "رتبت مجموع المبيعات الناجحة بالفترة من الأكبر للأصغر."
            else -> "جاوبتك من سجل عملياتك وإعداداتك مباشرة."
        })
        AssistantIntent.UNKNOWN -> AssistantReply(
            "ما فهمت عليك منيح. جرب تسألني: «شو ربحي اليوم؟»، «مين عليه دين؟»، «حول 200 لأبو محمد» أو قلي «مساعدة».",
            closer = true)
    }
}

/** Resolves the recipient and the amount, notes the pending transfer and returns its card. */
private fun AppState.prepareTransfer(q: AssistantQuery, conversation: AssistantConversation, customers: List<CustomerEntity>): AssistantReply {
    // For a transfer to oneself, the first number of ownNumbers is the recipient.
    val own = if (q.selfTransfer) ownNumbers().firstOrNull()?.first.orEmpty() else ""
    // The name search runs only when neither a phone nor an own number is available.
    val found = if (q.phone.isBlank() && own.isBlank()) findCustomers(customers, q.transferName, "") else emptyList()
    val exact = found.firstOrNull { normalizeAssistantText(it.name) == normalizeAssistantText(q.transferName) }
    // A normalised exact name match wins outright. Without one, two or more fuzzy matches bring up
    // a choice of up to five, while a single match is used directly.
    if (exact == null && found.size > 1) return AssistantReply("لقيت أكتر من زبون بهالاسم، مين قصدك؟", transferChoices = found.take(5))
    // The recipient comes from the typed phone first, then the own number, then the exact
    // customer, then the best fuzzy match.
    val phone = normalizeSyrianPhone(q.phone.ifBlank { own }.ifBlank { (exact ?: found.firstOrNull())?.tel.orEmpty() })
    if (phone.isBlank()) return AssistantReply(
        if (q.transferName.isNotBlank()) "ما لقيت زبون اسمه «${q.transferName}». اكتب رقمه، مثلاً: «حول 200 لـ 0933123456»."
        else "لمين بدك تحوّل؟ اكتب اسم الزبون أو رقمه مع المبلغ، مثلاً: «حول 200 لأبو محمد».")
    // The carrier comes only from the number's prefix. Numbers that neither Syriatel nor MTN claim
    // stop here.
    val carrier = carrierForPrefix(phone) ?: return AssistantReply("الرقم $phone مو سيرياتل ولا MTN.")
    // The saved customer's name for that phone takes priority over the name as typed.
    val name = customerByPhone(phone)?.name ?: q.transferName
    // "NEW" multiplies by NEW_TO_OLD_FACTOR and "OLD" is taken as is. Any other value is converted
    // by moneyFromInput from the display scale.
    val amountOld = when (q.transferCurrency) {
        "NEW" -> q.transferAmount * NEW_TO_OLD_FACTOR
        "OLD" -> q.transferAmount
        else -> moneyFromInput(q.transferAmount)
    }
    val kind = q.kind ?: "UNITS"
    // The pending transfer is noted before the amount check, so after a missing amount a follow-up
    // such as «خليها 200» still has the recipient.
    conversation.notePendingTransfer(phone, name, amountOld, kind, q.transferMode)
    val who = name.ifBlank { phone }
    if (amountOld <= 0.0) return AssistantReply("قديش بدك تحوّل لـ$who؟ قلي مثلاً «خليها 200».")
    return AssistantReply("جهزتلك التحويل لـ$who، راجع البطاقة واضغط «نفّذ».",
        transfer = PendingTransfer(lineLabel(carrier.name, kind), name, phone, amountOld, kind, q.transferMode))
}

/** Applies one of parseSettingsCommand's keys; for sections and hide_money the value is the show flag. */
private fun AppState.applySettingsCommand(key: String, value: String): String = when {
    // CurrencyScale.valueOf throws IllegalArgumentException when the value is not a scale name.
    key == "currency" -> CurrencyScale.valueOf(value).let { updateCurrencyScale(it); "تمام، صارت المبالغ تنعرض بالـ${currencyLabelAr(it)}." }
    // The reply reads ownerName back after the update, so it shows the stored form of the name.
    key == "owner_name" -> { updateOwnerName(value); "تمام، صار اسمك $ownerName." }
    key == "store_name" -> { settings.storeName = value.trim(); "تمام، صار اسم المحل ${settings.storeName}." }
    key.startsWith("section:") -> {
        // uiTick is bumped so screens showing the sections recompose. value "true" means show and
        // any other value means hide.
        settings.setShowSection(key.removePrefix("section:"), value == "true"); uiTick++
        "${if (value == "true") "أظهرت" else "خبيت"} قسم ${mapOf("mtn" to "MTN", "syriatel" to "سيرياتل", "prepaid" to "مسبق الدفع", "postpaid" to "لاحق الدفع")[key.removePrefix("section:")]}."
    }
    // A value of "false" means hide. The toggle runs only while the money is shown, so repeating
    // the command does nothing more.
    key == "hide_money" && value == "false" -> { if (!hideMoney) toggleHideMoney(); "خبيت الأرباح والأرصدة." }
    // Any other value means show. The toggle runs only while the money is hidden, and the reply
    // asks the user to confirm with their code.
    key == "hide_money" -> { if (hideMoney) toggleHideMoney(); "لإظهار الأرباح والأرصدة أكد برمزك." }
    key == "dark" -> {
        // followSystemTheme is turned off so this explicit choice overrides the system theme, and
        // themeTick is bumped to redraw.
        dark = value == "true"; settings.darkMode = dark; settings.followSystemTheme = false; themeTick++
        if (dark) "فعلت الوضع الليلي." else "رجعت للوضع النهاري."
    }
    else -> "ما عرفت هالإعداد."
}

/** Carries out an AppAction on the customers or the log; deleting only asks first. opIndex 0 is the newest operation. */
private suspend fun AppState.appAction(a: AppAction, customers: List<CustomerEntity>, ops: List<OperationEntity>, now: Long): AssistantReply {
    // The operation is picked from the list sorted newest first, so opIndex 0 is the latest one.
    // An index out of range gives null.
    val op = ops.sortedByDescending { it.ts ?: 0L }.getOrNull(a.opIndex)
    // For a phone edit, a.phone is the new number, so the customer is found by name alone.
    val customer = findCustomers(customers, a.name, if (a.type == "edit_customer_phone") "" else a.phone).firstOrNull()
    val tel = normalizeSyrianPhone(a.phone)
    // Amounts are converted to old SYP the same way as in prepareTransfer.
    fun old(v: Double) = when (a.currency) { "NEW" -> v * NEW_TO_OLD_FACTOR; "OLD" -> v; else -> moneyFromInput(v) }
    // The 0-based index is shown to the user as a 1-based number.
    val noOp = "ما لقيت عملية رقم ${a.opIndex + 1} بالسجل."
    val noCustomer = "ما لقيت زبون «${a.name.ifBlank { a.phone }}»."
    return AssistantReply(when (a.type) {
        "add_customer" -> when {
            !isValidSyrianPhone(tel) -> "شو رقم الزبون؟ قلي مثلاً «اضف زبون اسمه سامر رقمه 0933123456»."
            // A number already saved is not added twice; the reply names the existing customer.
            customerByPhone(tel) != null -> "الرقم $tel محفوظ من قبل باسم ${customerByPhone(tel)!!.name}."
            else -> { dao.insertCustomer(CustomerEntity(name = a.name.ifBlank { tel }, tel = tel)); "ضفت الزبون ${a.name.ifBlank { tel }} ($tel)." }
        }
        "delete_customer" -> return customer?.let { AssistantReply("أكيد بدك تحذف الزبون ${it.name} (${it.tel}) مع دفعاته؟", confirmDelete = it) }
            ?: AssistantReply(noCustomer)
        "edit_customer_name" -> customer?.let { dao.updateCustomer(it.copy(name = a.newValue)); "صار اسم الزبون «${a.newValue}» بدل «${it.name}»." } ?: noCustomer
        "edit_customer_phone" -> when {
            customer == null -> noCustomer
            !isValidSyrianPhone(tel) -> "شو الرقم الجديد؟ قلي مثلاً «عدل رقم الزبون ${customer.name} إلى 0933123456»."
            else -> { dao.updateCustomer(customer.copy(tel = tel)); "صار رقم ${customer.name} $tel." }
        }
        "delete_operation" -> return op?.let { AssistantReply("أكيد بدك تحذف هالعملية؟\n${opLine(it)}", confirmDelete = it) } ?: AssistantReply(noOp)
        "mark_operation" -> op?.let {
            // FAILED and SUCCESS set both failed and status. PAID clears debt, and any other mark
            // sets debt, matching the "دين" default in the reply map.
            dao.updateOperation(when (a.mark) {
                "FAILED" -> it.copy(failed = true, status = "FAILED")
                "SUCCESS" -> it.copy(failed = false, status = "SUCCESS")
                "PAID" -> it.copy(debt = false)
                else -> it.copy(debt = true)
            })
            "علّمت عملية ${it.name.ifBlank { it.phone }} " + mapOf("FAILED" to "فاشلة", "SUCCESS" to "ناجحة", "PAID" to "مدفوعة").getOrDefault(a.mark, "دين") + "."
        } ?: noOp
        "edit_operation_price", "edit_operation_units" -> when {
            op == null -> noOp
            a.amount <= 0.0 -> "شو القيمة الجديدة؟ قلي مثلاً «غير سعر العملية 1 إلى 5000»."
            // Price and units are each converted through old() before being stored.
            a.type == "edit_operation_price" -> { dao.updateOperation(op.copy(price = old(a.amount))); "صار سعر العملية ${cash(old(a.amount))}." }
            else -> { dao.updateOperation(op.copy(units = old(a.amount))); "صار رصيد العملية ${unitsText(old(a.amount))} وحدة." }
        }
        "add_operation" -> {
            // A valid phone in the action takes priority over the phone of a matched customer.
            val phone = tel.takeIf { isValidSyrianPhone(it) } ?: customer?.tel
            when {
                phone == null -> "لمين العملية؟ قلي مثلاً «سجل عملية لأبو محمد سعر 5000 رصيد 4500»."
                a.amount <= 0.0 -> "شو سعر العملية؟ قلي مثلاً «سجل عملية لأبو محمد سعر 5000»."
                else -> {
                    val price = old(a.amount)
                    // Without a second amount, the units equal the price. For example, "سعر 5000"
                    // alone records 5000 units at 5000.
                    val units = if (a.amount2 > 0.0) old(a.amount2) else price
                    // The carrier comes from the phone prefix, falling back to the current
                    // carrier. The debt flag and the note are passed as fresh mutableStateOf
                    // holders.
                    insertManualOperation(now, carrierForPrefix(phone) ?: carrier, phone, units, price, mutableStateOf(a.debt), mutableStateOf("عبر حوّلي AI"))
                    "سجلت عملية لـ${customerByPhone(phone)?.name ?: phone}: ${unitsText(units)} وحدة بـ ${cash(price)}${if (a.debt) "، دين" else ""}."
                }
            }
        }
        else -> "ما فهمت شو بدك اعمل."
    })
}
