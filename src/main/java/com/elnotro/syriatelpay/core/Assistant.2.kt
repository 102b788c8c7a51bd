/*
 * Keeps the assistant's conversation state between turns. nextAssistantContext folds each parsed
 * query into the previous AssistantContext, and the two JSON functions save that context as a
 * string and rebuild it. Light intents only advance the turn counter. Other intents replace the
 * period, dates and top flag from the query, carry carrier, kind, phone and name forward when the
 * query leaves them empty, and append a capped topic to history. Loading is lenient, and the keys
 * written by assistantContextToJson must match the ones read back.
 */
package com.elnotro.syriatelpay.core

import org.json.JSONObject

/** أقصى عدد من المواضيع المختصرة المحفوظة في سجل السياق. */
private const val CTX_HISTORY_LIMIT = 40

/**
 * يحسب السياق التالي بعد استعلام جديد. النيات الخفيفة (مساعدة، تحية، مرح،
 * شخصية، فتح الشاشات...) لا تغيّر السياق سوى زيادة عداد الدور. أما غيرها
 * فتحدّث الكيانات وتضيف موضوعاً مختصراً إلى السجل.
 */
fun nextAssistantContext(
    query: AssistantQuery, prev: AssistantContext,
): AssistantContext {
    // The set is rebuilt on every call. It includes UNKNOWN, so unrecognised input leaves every
    // entity from the previous turn in place.
    val passiveIntents = setOf(
        AssistantIntent.UNKNOWN, AssistantIntent.HELP, AssistantIntent.GREETING,
        AssistantIntent.NAME, AssistantIntent.HOW_ARE_YOU, AssistantIntent.THANKS,
        AssistantIntent.GOODBYE, AssistantIntent.WHY, AssistantIntent.SELF_TEST,
        AssistantIntent.JOKE, AssistantIntent.PERSONALITY, AssistantIntent.GENERAL_KNOWLEDGE,
        AssistantIntent.OPEN_LOG, AssistantIntent.OPEN_CUSTOMERS, AssistantIntent.OPEN_SETTINGS,
        AssistantIntent.OPEN_PAY, AssistantIntent.SETTINGS_COMMAND,
        AssistantIntent.AMOUNT_SUGGEST,
        AssistantIntent.EXPLAIN_RESPONSE,
        AssistantIntent.CONVERSATION,
    )
    if (query.intent in passiveIntents) {
        // Only turnCount changes here. lastIntent and history stay as they were, so the next
        // non-passive turn still sees the older intent.
        return prev.copy(
            turnCount = prev.turnCount + 1,
        )
    }
    val effectiveIntent = query.intent
    // A customer query that normalises to a valid Syrian phone number becomes empty here. That
    // stops a typed number from being used as customerName below, while ordinary text such as a
    // name passes through unchanged.
    val effectiveQuery = query.customerQuery.takeUnless { q ->
        q.isNotBlank() && isValidSyrianPhone(normalizeSyrianPhone(q))
    }.orEmpty()
    // Period, date range, label and topByCount come only from the query, with no fallback. A query
    // without dates therefore clears a range set on an earlier turn.
    val effectivePeriod = query.period
    val effectiveCarrier = query.carrier ?: prev.carrier
    val effectiveStart = query.dateStart
    val effectiveEnd = query.dateEnd
    val effectiveLabel = query.dateLabel
    val effectiveTop = query.topByCount
    // Unlike effectiveQuery, this keeps the raw text even when it is a phone number, and falls
    // back to the previous search when blank.
    val effectiveNameQuery = query.customerQuery.ifBlank { prev.customerQuery }
    val effectiveKind = query.kind ?: prev.kind
    val effectivePhone = query.phone.ifBlank { prev.customerPhone }
    // LAST_OPERATION resets the position to 0, and OP_PREV or OP_NEXT take the index already set
    // on the query. Every other intent keeps the previous position.
    val effectiveOp = when (query.intent) {
        AssistantIntent.LAST_OPERATION -> 0
        AssistantIntent.OP_PREV, AssistantIntent.OP_NEXT -> query.opIndex
        else -> prev.opIndex
    }
    // Name priority is a non-phone customer query, then the transfer name, then the previous name.
    // For example, a query with a blank customer query and transferName "Sami" yields "Sami".
    val effectiveName = when {
        effectiveQuery.isNotBlank() -> effectiveQuery
        query.transferName.isNotBlank() -> query.transferName
        else -> prev.customerName
    }
    // Pending transfer fields change only on PREPARE_TRANSFER. A blank phone or name keeps the
    // earlier pending value, so a transfer can be built up over several turns.
    val effectivePendingPhone = if (query.intent == AssistantIntent.PREPARE_TRANSFER) {
        query.phone.ifBlank { prev.pendingPhone }
    } else prev.pendingPhone
    val effectivePendingName = if (query.intent == AssistantIntent.PREPARE_TRANSFER) {
        query.transferName.ifBlank { prev.pendingName }
    } else prev.pendingName
    // The pending amount is carried over from prev unchanged on every turn by this function.
    val effectivePendingAmount = prev.pendingAmountOld
    val effectivePendingKind = if (query.intent == AssistantIntent.PREPARE_TRANSFER) {
        query.kind ?: prev.pendingKind
    } else prev.pendingKind
    // Unlike the other pending fields, the mode is taken straight from the query with no fallback.
    val effectivePendingMode = if (query.intent == AssistantIntent.PREPARE_TRANSFER) {
        query.transferMode
    } else prev.pendingMode
    val effectiveLastQuestion = prev.lastQuestion
    val nextTurn = prev.turnCount + 1
    // Each topic records the question stored before this turn. takeLast keeps the newest 40
    // entries, so adding to a full list of 40 drops the oldest.
    val nextHistory = (prev.history + ConversationTopic(
        intent = effectiveIntent,
        period = effectivePeriod,
        carrier = effectiveCarrier ?: prev.carrier,
        kind = effectiveKind ?: prev.kind,
        customerName = effectiveName,
        customerPhone = effectivePhone,
        dateStart = effectiveStart,
        dateEnd = effectiveEnd,
        dateLabel = effectiveLabel,
        question = effectiveLastQuestion,
        turn = nextTurn,
    )).takeLast(CTX_HISTORY_LIMIT)
    // lastTurns is carried over unchanged here; it is trimmed only when saved and loaded.
    val nextLastTurns = prev.lastTurns
    // بيانات آخر تحويل لا تُنقل: تعود إلى قيمها الافتراضية.
    return AssistantContext(
        period = effectivePeriod,
        carrier = effectiveCarrier,
        lastIntent = effectiveIntent,
        dateStart = effectiveStart,
        dateEnd = effectiveEnd,
        dateLabel = effectiveLabel,
        topByCount = effectiveTop,
        customerQuery = effectiveNameQuery,
        kind = effectiveKind,
        customerPhone = effectivePhone,
        opIndex = effectiveOp,
        customerName = effectiveName,
        pendingPhone = effectivePendingPhone,
        pendingName = effectivePendingName,
        pendingAmountOld = effectivePendingAmount,
        pendingKind = effectivePendingKind,
        pendingMode = effectivePendingMode,
        lastQuestion = effectiveLastQuestion,
        turnCount = nextTurn,
        history = nextHistory,
        lastTurns = nextLastTurns,
    )
}

/**
 * Null enums and a null kind are written as empty strings, and null dates as JSON null. On load,
 * empty names fail valueOf and blank kind becomes null, so the round trip restores the nulls.
 * History is written whole, since it is already capped at 40.
 */
fun assistantContextToJson(ctx: AssistantContext): String =
    JSONObject()
        .put("period", ctx.period)
        .put("carrier", ctx.carrier?.name ?: "")
        .put("lastIntent", ctx.lastIntent?.name ?: "")
        .put("dateStart", ctx.dateStart ?: JSONObject.NULL)
        .put("dateEnd", ctx.dateEnd ?: JSONObject.NULL)
        .put("dateLabel", ctx.dateLabel)
        .put("topByCount", ctx.topByCount)
        .put("customerQuery", ctx.customerQuery)
        .put("kind", ctx.kind ?: "")
        .put("customerPhone", ctx.customerPhone)
        .put("opIndex", ctx.opIndex)
        .put("customerName", ctx.customerName)
        .put("pendingPhone", ctx.pendingPhone)
        .put("pendingName", ctx.pendingName)
        .put("pendingAmountOld", ctx.pendingAmountOld)
        .put("pendingKind", ctx.pendingKind)
        .put("pendingMode", ctx.pendingMode)
        .put("lastTransferPhone", ctx.lastTransferPhone)
        .put("lastTransferName", ctx.lastTransferName)
        .put("lastTransferAmountOld", ctx.lastTransferAmountOld)
        .put("lastTransferKind", ctx.lastTransferKind)
        .put("lastTransferMode", ctx.lastTransferMode)
        .put("lastQuestion", ctx.lastQuestion)
        .put("turnCount", ctx.turnCount)
        .put("history", org.json.JSONArray().also { arr ->
            ctx.history.forEach { item ->
                arr.put(JSONObject()
                    .put("intent", item.intent.name)
                    .put("period", item.period)
                    .put("carrier", item.carrier?.name ?: "")
                    .put("kind", item.kind ?: "")
                    .put("customerName", item.customerName)
                    .put("customerPhone", item.customerPhone)
                    .put("dateStart", item.dateStart ?: JSONObject.NULL)
                    .put("dateEnd", item.dateEnd ?: JSONObject.NULL)
                    .put("dateLabel", item.dateLabel)
                    .put("question", item.question)
                    .put("turn", item.turn))
            }
        })
        .put("lastTurns", org.json.JSONArray().also { arr ->
            // تُحفظ آخر 10 أدوار فقط.
            ctx.lastTurns.takeLast(10).forEach { t ->
                arr.put(JSONObject().put("u", t.fromUser).put("t", t.text))
            }
        })
        .toString()

/**
 * The whole parse is wrapped in one try. Malformed JSON, or any other exception, yields a default
 * AssistantContext rather than an error.
 */
fun assistantContextFromJson(json: String): AssistantContext = try {
    val o = JSONObject(json)
    // A missing or blank period becomes "today". For either mode field, any value other than
    // exactly "FULL", including "full", is read as "PRICE".
    AssistantContext(
        period = o.optString("period", "today").ifBlank { "today" },
        carrier = runCatching { Carrier.valueOf(o.optString("carrier")) }.getOrNull(),
        lastIntent = runCatching { AssistantIntent.valueOf(o.optString("lastIntent")) }.getOrNull(),
        dateStart = if (o.isNull("dateStart")) null else o.optLong("dateStart").takeIf { it > 0 },
        dateEnd = if (o.isNull("dateEnd")) null else o.optLong("dateEnd").takeIf { it > 0 },
        dateLabel = o.optString("dateLabel"),
        topByCount = o.optBoolean("topByCount"),
        customerQuery = o.optString("customerQuery"),
        kind = o.optString("kind").takeIf { it.isNotBlank() },
        customerPhone = o.optString("customerPhone"),
        opIndex = o.optInt("opIndex").coerceAtLeast(0),
        customerName = o.optString("customerName"),
        pendingPhone = o.optString("pendingPhone"),
        pendingName = o.optString("pendingName"),
        pendingAmountOld = o.optDouble("pendingAmountOld", 0.0),
        pendingKind = o.optString("pendingKind"),
        pendingMode = o.optString("pendingMode", "PRICE").takeIf { it == "FULL" } ?: "PRICE",
        lastTransferPhone = o.optString("lastTransferPhone"),
        lastTransferName = o.optString("lastTransferName"),
        lastTransferAmountOld = o.optDouble("lastTransferAmountOld", 0.0),
        lastTransferKind = o.optString("lastTransferKind"),
        lastTransferMode = o.optString("lastTransferMode", "PRICE").takeIf { it == "FULL" } ?: "PRICE",
        lastQuestion = o.optString("lastQuestion"),
        turnCount = o.optInt("turnCount"),
        history = o.optJSONArray("history")?.let { arr ->
            buildList {
                // Elements that are not objects, or whose intent name no longer matches an
                // AssistantIntent constant, are skipped rather than failing the whole load.
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val intent = runCatching {
                        AssistantIntent.valueOf(item.optString("intent"))
                    }.getOrNull() ?: continue
                    add(ConversationTopic(
                        intent = intent,
                        period = item.optString("period", "today").ifBlank { "today" },
                        carrier = runCatching { Carrier.valueOf(item.optString("carrier")) }.getOrNull(),
                        kind = item.optString("kind").takeIf { it.isNotBlank() },
                        customerName = item.optString("customerName"),
                        customerPhone = item.optString("customerPhone"),
                        dateStart = if (item.isNull("dateStart")) null else item.optLong("dateStart").takeIf { it > 0 },
                        dateEnd = if (item.isNull("dateEnd")) null else item.optLong("dateEnd").takeIf { it > 0 },
                        dateLabel = item.optString("dateLabel"),
                        question = item.optString("question"),
                        turn = item.optInt("turn"),
                    ))
                }
            }
        }.orEmpty(),
        lastTurns = o.optJSONArray("lastTurns")?.let { arr ->
            buildList {
                // Non-object entries are skipped, and turns with blank text are removed before the
                // last 10 are kept. This mirrors the cap used when saving.
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    add(ChatTurn(item.optBoolean("u"), item.optString("t")))
                }
            }.filter { it.text.isNotBlank() }.takeLast(10)
        }.orEmpty(),
    )
} catch (e: Exception) {
    // A single bad field anywhere falls back to the full default context, discarding all saved
    // state.
    AssistantContext()
}
