package com.elnotro.syriatelpay.core

/**
 * Pick only the stored facts relevant to THIS question, ranked by how
 * well their words match the question words and capped at [max].
 */
fun relevantMemoryExcerpts(question: String, notes: List<String>, max: Int): List<String> {
    val qTokens = relevanceTokens(question)
    if (qTokens.isEmpty()) return emptyList()
    val qText = normalizeAssistantText(question)
    // Score the ATOMIC FACTS (not the whole multi-fact note). Each fact is its own scored line, so a
    // long note holding many facts only surfaces the ones relevant to THIS question, and
    // the rest stay out instead of riding along in the prompt.
    val scored = notes.flatMap { splitMemoryFacts(it) }.map { fact ->
        val fTokens = relevanceTokens(fact)
        val fText = normalizeAssistantText(fact)
        var s = 0.0
        // Fuzzy match: a word counts as a hit if it's equal to, contains, or is within one edit of a
        // question token — so a typo in the question ("التحوبل الالي") still pulls the right fact.
        // Best per-query-token match (2 if equal, 1.4 if one contains the other, 1.1 if within one edit)
        qTokens.forEach { qt ->
            s += fTokens.maxOfOrNull { ft ->
                when {
                    ft == qt -> 2.0
                    ft.length >= 3 && qt.length >= 3 && (ft.contains(qt) || qt.contains(ft)) -> 1.4
                    ft.length >= 4 && qt.length >= 4 && withinOneEdit(ft, qt) -> 1.1
                    else -> 0.0
                }
            } ?: 0.0
        }
        // strong boost when the query's tokens appear IN ORDER as a contiguous phrase in this fact
        if (qTokens.size >= 2 && fText.contains(qTokens.joinToString(" "))) s += 3.0
        if (qText.length >= 6 && fText.contains(qText)) s += 2.0
        // Weak semantic rank, added at half weight.
        s += semanticScore(question, fact) * 0.5
        fact to s
    }
    // Sort the strong matches by score, then keep ONLY those within 55% of the best, so a rich line
    // isn't diluted by the handful of weak incidental tokens riding along from other facts.
    val strong = scored.filter { it.second >= 2.0 }.sortedByDescending { it.second }
    val best = strong.firstOrNull()?.second ?: 0.0
    // Drop facts whose normalized text was already kept.
    val seen = mutableSetOf<String>()
    return strong.filter { it.second >= best * 0.55 }
        .map { it.first }.filter { seen.add(normalizeAssistantText(it)) }.take(max)
}

/** Deterministic settings command for a message that is CLEARLY a request to change/show/hide a setting.
    Handles store & owner name, currency, provider sections ON/OFF, prepaid/postpaid sections ON/OFF,
    hide money and dark mode. */
fun parseSettingsCommand(raw: String): Pair<String, String>? {
    val norm = normalizeAssistantText(raw)
    val setVerb = norm.has("", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
    // Currency: a currency keyword settles the message on its own, no setting verb needed.
    if (norm.contains(normalizeAssistantText("")) || norm.contains(normalizeAssistantText(""))) {
        return when {
            norm.has("", "", "", "", "") -> "currency" to "BOTH"
            norm.has("", "", "") -> "currency" to "NEW"
            norm.has("", "", "") -> "currency" to "OLD"
            else -> null
        }
    }
    // Owner name: needs a setting verb, and the captured name must not itself hold one of the excluded phrases.
    val name = Regex("").find(raw.trim())?.groupValues?.get(1)?.trim()?.trim(*charArrayOf())
    if (name != null && setVerb && name.length in 2..40 && !normalizeAssistantText(name).has("", "", "")) return "owner_name" to name
    val store = Regex("").find(raw.trim())?.groupValues?.get(1)?.trim()?.trim(*charArrayOf())
    if (store != null && setVerb && store.length in 2..60) return "store_name" to store
    val on = norm.has("", "", "", "", "")
    val off = norm.has("", "", "", "", "")
    // Without a show/hide word only the theme can be set.
    if (!on && !off) {
        if (norm.has("الوضع الليلي", "", "")) return "dark" to "true"
        if (norm.has("الوضع النهاري", "", "")) return "dark" to "false"
        return null
    }
    // Hide wins when both a show and a hide word appear.
    val v = if (on && !off) "true" else "false"
    return when {
        norm.has("") -> "section:mtn" to v
        norm.has("", "") -> "section:syriatel" to v
        norm.has("لاحق الدفع", "") -> "section:postpaid" to v
        norm.has("مسبق الدفع", "") -> "section:prepaid" to v
        norm.has("اخفاء الارباح", "إخفاء الأرباح", "اخفاء الربح") -> "hide_money" to v
        else -> null
    }
}

/** Numbers the user typed across their own turns (not the replies), positive values only. */
fun windowUserNumbers(turns: List<ChatTurn>): List<Double> =
    turns.filter { it.fromUser }.flatMap { turn ->
        val norm = convertArabicNumberWords(normalizeAssistantText(toLatinDigits(turn.text).replace(Regex(""), " ")))
        Regex("").findAll(norm).mapNotNull { it.groupValues[1].replace(',', '.').toDoubleOrNull() }
            .filter { it > 0.0 }.toList()
    }

/** Names mentioned across the given turns, in first-seen order. */
fun windowNames(turns: List<ChatTurn>): List<String> {
    val out = LinkedHashSet<String>()
    turns.forEach { t ->
        Regex("").findAll(t.text).forEach {
            val name = it.groupValues[1].trim().split(" ").takeWhile { w -> w !in setOf("", "", "", "", "", "", "", "", "") }.joinToString(" ")
            if (name.length >= 2) out += name
        }
        Regex("").findAll(t.text).forEach { out += it.value }
    }
    return out.toList()
}
