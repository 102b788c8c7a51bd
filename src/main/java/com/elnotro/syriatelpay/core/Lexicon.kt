/*
 * Turns free-form colloquial Arabic questions into intents, expanded concept tokens and relevance
 * scores, and rewrites stored memory facts into conversational wording. The raw word lists are
 * normalized once, when the file loads, into lookup tables. expandTokens passes each question
 * token through canonicalWord, BrainIndex and the extra vocabulary, and both semanticScore and
 * scoreIntentConcepts build on that expanded set. scoreIntentConcepts tries exact and contained
 * corpus phrases before it falls back to weighted keyword totals, so a phrase hit always wins over
 * scoring. paraphraseFact and summarizeMemory handle the output side, turning stored facts into
 * spoken-style sentences.
 */
package com.elnotro.syriatelpay.core

/**
 * Wide, cumulative Arabic-dialect (شامي) language layer that lets the assistant
 * understand free-form questions instead of only exact patterns.
 *
 * Layers:
 *  - Synonym groups: a dialect/colloquial word -> canonical business concept.
 *  - Dialect normalization: شنو/ايش/ايه -> شو، كام/شقد -> قديش ...
 *  - Concept scoring: corpus of intent keywords with weights -> best intent.
 */

/** Synonym groups: canonical concept -> colloquial variants (normalized below). */
private val SYNONYM_GROUPS_RAW: Map<String, List<String>> = mapOf(
    "ربح" to listOf("ربح", "ارباح", "مكسب", "مكاسب", "صافي", "طلعلي", "كسبت", "فائده", "عائد", "ربحي", "مربح"),
    "مبيعات" to listOf("مبيعات", "بيع", "بعت", "شغل", "دخل", "ايراد", "حصيله", "مردود", "مدخول", "اشتغلت", "بعتت"),
    "رصيد" to listOf("رصيد", "وحدات", "كريديت", "شحن", "تعبيه", "رصيدي", "معي", "ضايل", "بقيان", "متبقي"),
    "دين" to listOf("دين", "ديون", "مستحق", "بيطلبني", "مديون", "عليه", "ذمه", "ديوني", "مستحقات"),
    "زبون" to listOf("زبون", "زباين", "عميل", "عملاء", "زبائن", "ناس", "زبوني"),
    "تحويل" to listOf("تحويل", "حول", "ابعت", "ارسل", "عبي", "اشحن", "نفذ", "تحويلات", "عمليه", "عمليات"),
    "كم" to listOf("كم", "قديش", "شقد", "كام", "قد ايه", "بكم"),
    "شو" to listOf("شو", "شنو", "ايش", "ماذا", "ايه", "شو هو"),
    "بدي" to listOf("بدي", "عايز", "ابغى", "اريد", "حابب", "حابب", "نفسي"),
    "اليوم" to listOf("اليوم", "هاليوم", "النهارده", "هالنهار"),
    "مبارح" to listOf("مبارح", "امبارح", "امس", "البارحه", "الامبارح"),
    "احسن" to listOf("احسن", "افضل", "اقوى", "اكبر", "اهم", "اعلى", "الاول"),
    "دفع" to listOf("دفع", "بيدفع", "سدد", "بيسدد", "قبض", "مقبوض", "خلص"),
    "سعر" to listOf("سعر", "ثمن", "حق", "قيمه", "كلفه", "تكلفه")
)

/** Precomputed normalized lookups. */
val SYNONYM_GROUPS: Map<String, List<String>> =
    SYNONYM_GROUPS_RAW.mapValues { (_, variants) ->
        variants.map { normalizeAssistantText(it) }
    }

/**
 * Reverse index from each normalized variant to its normalized canonical key. Groups are visited
 * in mapOf insertion order, so a variant listed under two groups ends up mapped to the later
 * group's canonical.
 */
private val SYNONYM_INDEX: Map<String, String> = buildMap {
    SYNONYM_GROUPS.forEach { (canonical, variants) ->
        variants.forEach { put(it, normalizeAssistantText(canonical)) }
    }
}

/**
 * These are plain substring replacements, applied in list order by paraphraseFact and not bounded
 * to whole tokens, so a pair also rewrites text inside longer words. Order matters: "غالباً" must
 * come before "غالبا", otherwise the shorter form would replace its prefix and leave a stray
 * tanween after "عادةً".
 */
private val PARAPHRASE_SUBS: List<Pair<String, String>> = listOf(
    "بيدفع" to "دفعاته",
    "بيسدد" to "تسديده",
    "بياخد" to "بيطلب",
    "بيشتري" to "مشترياته",
    "بيحب" to "بيفضّل",
    "لازم" to "المطلوب",
    "ما نتصل" to "ما نتواصل",
    "ما يتصل" to "ما يتواصل",
    "كل خميس" to "أيام الخميس",
    "كل جمعه" to "أيام الجمعة",
    "كل سبت" to "أيام السبت",
    "كل احد" to "أيام الأحد",
    "كل اثنين" to "أيام الاثنين",
    "كل ثلاثاء" to "أيام الثلاثاء",
    "كل اربعاء" to "أيام الأربعاء",
    "غالباً" to "عادةً",
    "غالبا" to "عادةً",
    "دايماً" to "دائماً",
    "دايما" to "دائماً"
)

/**
 * Extra colloquial vocabulary: a token matching one of these variants also
 * contributes its canonical term when expanding a question.
 * Keyed by canonical term.
 */
private val EXTRA_SYNONYMS_RAW: Map<String, List<String>> = mapOf(
    "ربح" to listOf("ربحت", "اربح", "ربحان", "مكسبي", "كسبان", "طلع معي", "صافي الربح", "الربح الصافي", "فايده", "عوائد", "هامش", "الفرق", "شو ضل معي", "شو بقي معي", "نتيجه الشغل", "حصيله الربح"),
    "مبيعات" to listOf("بايع", "بيعات", "شغل اليوم", "شغل مبارح", "اشتغلنا", "حركه الشغل", "الحركه", "مدخول اليوم", "دخل اليوم", "ايرادات", "مقبوضات", "قبضت", "استلمت", "وصلني", "جاني", "اجاني"),
    "رصيد" to listOf("رصيد الخط", "رصيد الشريحه", "شحن الخط", "تعبيه الخط", "وحدات الخط", "كريديت الخط", "ضايل بالخط", "بقيان بالخط", "معي بالخط", "حساب الخط", "خطي فيه", "الشريحه فيها"),
    "دين" to listOf("مديونين", "عليهم", "عليهن", "مستحقاتي", "الي برا", "فلوسي برا", "مصاري برا", "حقوقي", "اللي ما دفعوا", "ما دفع", "لسا ما دفع", "تاخر بالدفع", "بيتاخر", "دفعات متاخره"),
    "زبون" to listOf("زبايني", "عملائي", "الناس اللي عندي", "اللي بيشتروا", "اللي بيحولوا", "المتعاملين", "حسابات الزباين", "دفتر الزباين"),
    "تحويل" to listOf("حولتله", "حولتلو", "حولتلها", "بعتله", "بعتتلو", "عبيتله", "شحنتله", "نفذتله", "عمليه تحويل", "حركه تحويل"),
    "كم" to listOf("قديش صار", "كم صار", "شقد صار", "بقديش", "قديش يعني"),
    "اليوم" to listOf("هاليومين", "نهار اليوم", "من الصبح", "من اول اليوم"),
    "مبارح" to listOf("نهار مبارح", "ليله مبارح", "امس بالليل"),
    "احسن" to listOf("الافضل", "الاقوى", "الاكبر", "الاهم", "رقم واحد", "الاول عندي", "نجم", "النجم", "المميز"),
    "دفع" to listOf("دفعلي", "سددلي", "خلصلي", "قبضت منه", "استلمت منه", "جابلي", "عطاني", "اعطاني"),
    "سعر" to listOf("بكم", "قديش حقها", "قديش سعرها", "ثمنها", "حقها", "قيمتها", "كلفتها", "تكلفتها", "سعر البيع", "سعر الشراء"),
    "فاتوره" to listOf("فواتير", "لاحق", "اللاحق", "بوست بيد", "خط فاتوره"),
    "مسبق" to listOf("المسبق", "بري بيد", "خط مسبق", "وحدات مسبق"),
    "شركه" to listOf("الشبكه", "الخط", "الشريحه", "المشغل", "الناقل"),
    "وقت" to listOf("ايمت", "امتى", "متى", "اي يوم", "اي ساعه", "منذ متى", "صارلي كم", "من كم يوم"),
    "قائمه" to listOf("قايمه", "لائحه", "كلهم", "جميع", "كاملين", "بالكامل", "اسماء", "الاسماء كلها"),
    "ذاكره" to listOf("بتتذكر", "متذكر", "حافظ", "محفوظ عندك", "قلتلك", "حكيتلك", "علمتك", "معلوماتي عندك")
)

/** Extra vocabulary precomputed to normalized form. */
val EXTRA_SYNONYMS: Map<String, List<String>> =
    EXTRA_SYNONYMS_RAW.mapValues { (_, variants) -> variants.map { normalizeAssistantText(it) } }

/**
 * Weighted concept keywords per intent. Multi-word phrases match as substrings of the
 * normalized text; single words match against the expanded tokens.
 */
private val INTENT_CONCEPTS_RAW: Map<AssistantIntent, List<Pair<String, Int>>> = mapOf(
    AssistantIntent.PROFIT to listOf(
        "ربح" to 3, "مكسب" to 3, "صافي" to 3, "كسبت" to 3, "طلعلي" to 2, "هامش" to 2, "عائد" to 2, "فايده" to 2
    ),
    AssistantIntent.SALES to listOf(
        "مبيعات" to 3, "بعت" to 3, "بيع" to 2, "شغل" to 2, "دخل" to 2, "ايراد" to 3, "حصيله" to 3, "قبضت" to 2, "مدخول" to 3
    ),
    AssistantIntent.BALANCE to listOf(
        "رصيد" to 3, "رصيدي" to 3, "ضايل" to 2, "بقيان" to 2, "متبقي" to 2, "كريديت" to 2
    ),
    AssistantIntent.DEBTS to listOf(
        "دين" to 3, "ديون" to 3, "مديون" to 3, "بيطلبني" to 3, "مستحق" to 2, "عليه" to 1, "ما دفع" to 2
    ),
    AssistantIntent.TOP_CUSTOMERS to listOf(
        "احسن زبون" to 4, "افضل زبون" to 4, "اكتر زبون" to 4, "ترتيب الزباين" to 4
    ),
    AssistantIntent.CUSTOMER_LIST to listOf(
        "قايمه" to 3, "قائمه" to 3, "كل زبايني" to 4, "اسماء زبايني" to 4
    ),
    AssistantIntent.TRANSFERS to listOf(
        "كم عمليه" to 4, "عدد العمليات" to 4, "عدد التحويلات" to 4, "كم تحويل" to 4, "كم مره حولت" to 4
    ),
    AssistantIntent.MEMORY_RECALL to listOf(
        "بتتذكر" to 3, "ذاكرتك" to 3, "قلتلك" to 2, "حكيتلك" to 2
    )
)

/**
 * Keywords are normalized with the same function as the incoming text, so the containment and
 * token comparisons in scoreIntentConcepts compare like with like. The weights are kept unchanged.
 */
private val INTENT_CONCEPTS: Map<AssistantIntent, List<Pair<String, Int>>> =
    INTENT_CONCEPTS_RAW.mapValues { (_, phrases) ->
        phrases.map { normalizeAssistantText(it.first) to it.second }
    }

/** Normalize a single word to its canonical concept when it appears in a synonym group. */
internal fun canonicalWord(word: String): String {
    // Lookup goes from the least to the most altered form: the whole normalized word first, then
    // the word without a leading article, then without one possessive suffix. The first canonical
    // hit is returned.
    var clean = normalizeAssistantText(word)
    SYNONYM_INDEX[clean]?.let { return it }
    // Handle definite-article variants like "الربح" -> "ربح".
    if (clean.length > 4 && clean.startsWith("ال")) {
        // The article is removed only from words longer than four characters, so short words are
        // never cut down to two or three letters.
        clean = clean.drop(2)
        SYNONYM_INDEX[clean]?.let { return it }
    }
    // Lightweight possessive suffix stripping, e.g. "ربحي" -> "ربح".
    if (clean.length >= 4) {
        // Each suffix is tried against the word as it stands after any article removal, and the
        // first stripped form found in the index wins. No suffix in the list ends another, so the
        // order only decides which index hit is returned first.
        for (suffix in listOf("ي", "ك", "ه", "ها", "نا", "هم")) {
            if (clean.endsWith(suffix)) {
                val stripped = clean.dropLast(suffix.length)
                SYNONYM_INDEX[stripped]?.let { return it }
            }
        }
    }
    // When nothing matches, the article-stripped form is returned if stripping happened, not the
    // original word. Callers may therefore receive a changed token even when no concept was found.
    return clean
}

/** Dialect-level rewrites applied token-by-token to the text. */
internal fun normalizeDialect(text: String): String {
    // The text is split on single spaces and whole tokens are matched exactly, so a token with
    // attached punctuation or another spelling passes through unchanged. Token count and order are
    // preserved.
    return text.split(" ").joinToString(" ") { token ->
        when (token) {
            "النهارده" -> "اليوم"
            "امس" -> "مبارح"
            "ايش", "ايه", "شنو", "شوو" -> "شو"
            "شقد", "كام", "قديشش" -> "قديش"
            "لسا" -> "لسه"
            "هلق" -> "هلا"
            "ابغى", "اريد", "عايز" -> "بدي"
            "اشحن", "اشحني" -> "حول"
            "كمان" -> "كمان"
            else -> token
        }
    }
}

/**
 * Expand a free-text question into a set of token variants (raw, canonical concept,
 * brain-index synonyms, and colloquial extra vocabulary).
 * Used when needing to know WHICH concepts the user asked about, not just which intent.
 */
internal fun expandTokens(text: String): Set<String> {
    // Tokens shorter than two characters are dropped, so an empty or blank text yields an empty
    // set.
    val tokens = normalizeAssistantText(text).split(" ").filter { it.length >= 2 }
    // The set is insertion-ordered: duplicates from different sources collapse, and each raw token
    // stays ahead of the forms derived from it.
    val expanded = linkedSetOf<String>()
    for (token in tokens) {
        expanded += token
        expanded += canonicalWord(token)
        BrainIndex.synonymCanonical(token)?.let { expanded += it }
        // Every extra-vocabulary group is scanned for each token, so one token can add several
        // canonicals. For example, "بكم" gets "كم" from the synonym index and "سعر" from this
        // list. Variants that still contain a space after normalization can never equal a single
        // split token.
        EXTRA_SYNONYMS.forEach { (canonical, variants) ->
            if (variants.contains(token)) expanded += normalizeAssistantText(canonical)
        }
    }
    return expanded
}

/**
 * Semantic relevance of [document] to [question] over the cumulative dialect layer.
 * Returns a rough overlap score (0 = unrelated).
 */
fun semanticScore(question: String, document: String): Double {
    // Only question tokens of three or more characters count, so short particles add nothing. The
    // document side keeps all of its expanded tokens.
    val qTokens = expandTokens(question).filter { it.length >= 3 }
    if (qTokens.isEmpty()) return 0.0
    val docTokens = expandTokens(document)
    // Each question token adds once, at its strongest tier: 2.0 for an exact match, 1.3 for a
    // substring either way, 1.0 for withinOneEdit between tokens of four or more characters. E.g.
    // one exact match, one substring match and one miss give 2.0 + 1.3 + 0 = 3.3. The total has no
    // upper bound and grows with the length of the question.
    var score = 0.0
    for (t in qTokens) {
        score += when {
            docTokens.contains(t) -> 2.0
            docTokens.any { it.length >= 3 && t.length >= 3 && (it.contains(t) || t.contains(it)) } -> 1.3
            docTokens.any { it.length >= 4 && t.length >= 4 && withinOneEdit(it, t) } -> 1.0
            else -> 0.0
        }
    }
    return score
}

/** Soft paraphrase: rewrite stored facts into natural spoken Arabic. */
fun paraphraseFact(fact: String): String {
    // Whitespace is trimmed first, then any run of dots or Arabic question marks at either end,
    // before the substitutions run.
    var text = fact.trim().trim('.', '؟')
    for ((from, to) in PARAPHRASE_SUBS) {
        text = text.replace(from, to)
    }
    // personShift runs last, on the already substituted text.
    return personShift(text)
}

/**
 * Synthesis for recall: instead of dumping a verbatim excerpt, link the stored
 * facts into a short connective summary. Falls back to a paraphrase of the whole
 * text when no separate facts can be split out.
 */
fun summarizeMemory(text: String, maxFacts: Int = 5): String {
    val facts = splitMemoryFacts(text)
    if (facts.isEmpty()) return paraphraseFact(text)
    // maxFacts must not be negative, because take throws for negative counts.
    val picked = facts.take(maxFacts)
    // E.g. 8 facts with the default of 5 gives omitted = 3, and the suffix reports 3 more saved
    // facts.
    val omitted = facts.size - picked.size
    val body = synthesizeExcerpts(picked)
    return body + if (omitted > 0) " وكمان $omitted معلومة تانية حفظتها." else ""
}

/**
 * Score every known intent by weighted concept keyword matches and return the
 * best one if it clearly outweighs the runners-up; null if ambiguous.
 */
internal fun scoreIntentConcepts(normalizedText: String): AssistantIntent? {
    // 0) Compiled brain index: a recognized phrasing resolves instantly, with zero scoring.
    BrainIndex.lookup(normalizedText)?.let { return it }

    // 1) Exact phrase memory: a known phrasing from the corpus.
    CORPUS_PHRASES[normalizedText]?.let { return it }

    // 1b) Longest-known-phrase containment: strictly stronger than single
    //     keywords (needs a >=6-char known phrase fully contained), so it
    //     rescues spoken questions the strict pipeline misses.
    if (normalizedText.length >= 6) {
        // Keeps the longest contained corpus phrase of at least six characters. A later phrase of
        // equal length does not replace an earlier one, so ties go to the first phrase in
        // CORPUS_PHRASES iteration order.
        var best: AssistantIntent? = null
        var bestLen = 0
        for ((phrase, intent) in CORPUS_PHRASES) {
            if (phrase.length > bestLen && phrase.length >= 6 && normalizedText.contains(phrase)) {
                bestLen = phrase.length
                best = intent
            }
        }
        if (best != null) return best
    }

    // Reached only when no corpus phrase matched. From here the text is expanded the same way as
    // in semanticScore.
    val tokens = expandTokens(normalizedText)
    // Each intent's total is the sum of the weights of its matched keywords. Intents scoring zero
    // are dropped and the rest are sorted highest first. The sort is stable, so tied intents keep
    // INTENT_CONCEPTS order.
    val scores = INTENT_CONCEPTS.map { (intent, phrases) ->
        val total = phrases.sumOf { (phrase, weight) ->
            val matched = if (phrase.contains(" ")) {
                // Multi-word phrases need an exact substring of the whole normalized text, with no
                // fuzzy matching.
                normalizedText.contains(phrase)
            } else {
                // Single words count on exact membership in the expanded tokens, or on
                // withinOneEdit when both sides have at least four characters. A keyword adds its
                // weight at most once, however many tokens match it.
                phrase in tokens || tokens.any { it.length >= 4 && phrase.length >= 4 && withinOneEdit(it, phrase) }
            }
            if (matched) weight else 0
        }
        intent to total
    }.filter { it.second > 0 }.sortedByDescending { it.second }

    // If no intent scored above zero, there is no answer and null is returned.
    val top = scores.firstOrNull() ?: return null
    // A missing runner-up counts as 0. A total of 5 or more always wins, even on a tie; 3 or 4
    // wins only when strictly above the runner-up; anything below 3 is rejected. E.g. PROFIT 4
    // against SALES 4 gives null, while PROFIT 5 against SALES 5 returns PROFIT, which sorts
    // first.
    val second = scores.getOrNull(1)?.second ?: 0
    // Require the winner to be meaningfully stronger than the runner-up.
    return if (top.second >= 5 || (top.second >= 3 && top.second > second)) top.first else null
}

/** Soft analysis openers used when synthesizing computed stats into a sentence. */
val ANALYSIS_OPENERS: List<String> = listOf(
    "حللت بياناتك، ",
    "راجعت السجل، ",
    "حسبتها من عملياتك، ",
    "شوف النتيجه: ",
    "تمام، هي الخلاصه: ",
    "حاضر، هي الأرقام: ",
    "من سجلك مباشره: ",
    "بعد ما راجعت شغلك: "
)
