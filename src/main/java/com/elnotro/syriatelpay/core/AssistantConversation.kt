/*
 * Keeps one AssistantContext that every user message and app event replaces with an updated copy,
 * then passes each new state to the persist callback. handle parses the raw text against the
 * current context and the last ten chat turns, then advances the context and appends the user's
 * turn. When a name or phone was parsed, it also merges in a matched customer. The note methods
 * record replies, chosen customers, pending transfers and the operation index, and reset starts
 * over; all of them end with persist, so the stored copy follows context.
 */
package com.elnotro.syriatelpay.core

// محادثة المساعد كمحرّك سياقي واحد: الإدخال الخام يمر عبره، فنحدّث السياق ونبقي آخر
// نافذة محادثة للتحليل، ثم نحفظ السياق ونعيد الاستعلام المحلَّل.
class AssistantConversation(
    initial: AssistantContext = AssistantContext(),
    private val persist: (AssistantContext) -> Unit = {}
) {
    // Callers can read this, but only the methods below replace it, always with a whole new copy.
    var context: AssistantContext = initial
        private set

    fun handle(
        raw: String,
        now: Long = System.currentTimeMillis(),
        resolveCustomer: (name: String, phone: String) -> ResolvedCustomer? = { _, _ -> null },
        recentTurns: List<ChatTurn> = emptyList()
    ): AssistantQuery {
        // الأدوار المُمرَّرة تتقدّم على المحفوظة في السياق، ونبقي آخر 10 منها
        val turns = (recentTurns.ifEmpty { context.lastTurns }).takeLast(10)
        val query = parseAssistantQuery(raw, context, now, turns)
        // A self-test query returns before any update, so the context, the chat window and the
        // stored copy stay unchanged.
        if (query.intent == AssistantIntent.SELF_TEST) return query
        val updated = nextAssistantContext(query, context)
        val cleanInput = raw.trim()
        // نخزن الإدخال الخام بعد التقليم ونضيفه إلى نافذة المحادثة.
        context = updated.copy(
            lastQuestion = cleanInput,
            lastTurns = (turns + ChatTurn(fromUser = true, text = cleanInput)).takeLast(10)
        )
        // With a blank customerQuery the transfer name is looked up instead. The default resolver
        // returns null, so without a resolver nothing is merged.
        val queryName = query.customerQuery.ifBlank { query.transferName }
        if (queryName.isNotBlank() || query.phone.isNotBlank()) {
            // الزبون المطابق يحلّ محل بيانات الزبون في السياق حين تكون قيمه غير فارغة.
            resolveCustomer(queryName, query.phone)?.let { customer ->
                context = context.copy(
                    customerQuery = if (customer.name.isBlank()) context.customerQuery else customer.name,
                    customerPhone = customer.phone.ifBlank { context.customerPhone },
                    customerName = customer.name.ifBlank { context.customerName }
                )
            }
        }
        // Runs after the customer merge, so the saved context includes the matched customer.
        persist(context)
        return query
    }

    // تسجّل رد المساعد ضمن نافذة المحادثة (مو بس أسئلة المستخدم).
    fun noteAssistantReply(text: String) {
        val clean = text.trim()
        // Blank replies are dropped without persisting.
        if (clean.isBlank()) return
        context = context.copy(
            lastTurns = (context.lastTurns + ChatTurn(fromUser = false, text = clean))
                .takeLast(10)
        )
        persist(context)
    }

    fun noteResolvedCustomer(name: String, phone: String) {
        if (name.isBlank() && phone.isBlank()) return
        // نحدّث آخر موضوع في السجل بالزبون المُحدَّد.
        val history = context.history.toMutableList()
        // Only the latest history topic is patched; with empty history only the top-level customer
        // fields change.
        if (history.isNotEmpty()) {
            val topic = history.last()
            history[history.lastIndex] = topic.copy(
                customerName = name.ifBlank { topic.customerName },
                customerPhone = phone.ifBlank { topic.customerPhone }
            )
        }
        // A phone-only call keeps the previous customerQuery, because only a non-blank name
        // overwrites it.
        context = context.copy(
            customerQuery = if (name.isBlank()) context.customerQuery else name,
            customerPhone = phone.ifBlank { context.customerPhone },
            customerName = name.ifBlank { context.customerName },
            history = history
        )
        persist(context)
    }

    // طلب تحويل بانتظار التأكيد: نحفظه في السياق نفسه.
    fun notePendingTransfer(phone: String, name: String, amountOld: Double, kind: String, mode: String = "PRICE") {
        // Blank strings and an amount of zero or less keep the earlier values, so a later call
        // with only a phone does not wipe the amount. The mode is always overwritten.
        context = context.copy(
            kind = kind.ifBlank { context.kind },
            customerPhone = phone.ifBlank { context.customerPhone },
            customerName = name.ifBlank { context.customerName },
            pendingPhone = phone.ifBlank { context.pendingPhone },
            pendingName = name.ifBlank { context.pendingName },
            pendingAmountOld = if (amountOld > 0) amountOld else context.pendingAmountOld,
            pendingKind = kind.ifBlank { context.pendingKind },
            pendingMode = mode
        )
        persist(context)
    }

    // إلغاء التحويل المعلّق: نمحو الـpending وننقل قيمه إلى آخر تحويل معروف.
    fun clearPendingTransfer() {
        // Every pending field returns to its default, and each non-empty pending value moves into
        // the matching lastTransfer field. lastTransferMode is copied even when nothing was
        // pending.
        context = context.copy(
            pendingPhone = "",
            pendingName = "",
            pendingAmountOld = 0.0,
            pendingKind = "",
            pendingMode = "PRICE",
            lastTransferPhone = context.pendingPhone.ifBlank { context.lastTransferPhone },
            lastTransferName = context.pendingName.ifBlank { context.lastTransferName },
            lastTransferAmountOld = if (context.pendingAmountOld > 0) context.pendingAmountOld else context.lastTransferAmountOld,
            lastTransferKind = context.pendingKind.ifBlank { context.lastTransferKind },
            lastTransferMode = context.pendingMode
        )
        persist(context)
    }

    fun noteOpIndex(index: Int) {
        // Negative indices are clamped, so -3 is stored as 0.
        context = context.copy(opIndex = index.coerceAtLeast(0))
        persist(context)
    }

    fun reset() {
        // Drops chat turns, history and customer data together.
        context = AssistantContext()
        persist(context)
    }
}
