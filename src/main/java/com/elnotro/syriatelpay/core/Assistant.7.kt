/*
 * Builds ready Arabic replies about the last ten chat turns. answerConversationQuestion picks its
 * numbers (the ones passed in, or those windowUserNumbers finds in the window) and switches on an
 * action string: it can compare, sum, list or calculate with them, list names, summarize, or
 * recall the last exchange. windowTopic tags the window with one keyword group for the summary and
 * recall replies. fmtNum formats every number shown.
 */
package com.elnotro.syriatelpay.core

/**
 * Whole values print with grouping and no decimals, so 1500.0 gives "1,500"; other values round to
 * two decimals and then drop trailing zeros, so 2.5 gives "2.5".
 */
private fun fmtNum(v: Double): String = if (v == v.toLong().toDouble()) "%,d".format(v.toLong()) else "%,.2f".format(v).trimEnd('0').trimEnd('.')

/**
 * Deterministic answers to questions about the last 10 turns of the conversation.
 * Returns a ready Arabic reply, or null when there is no conversation yet.
 */
fun answerConversationQuestion(action: String, turns: List<ChatTurn>, numbers: List<Double>): String? {
    val window = turns.takeLast(10)
    if (window.isEmpty()) return null
    // Numbers passed in take precedence; only an empty list falls back to numbers pulled from the
    // window.
    val nums = numbers.ifEmpty { windowUserNumbers(window) }
    when (action) {
        "COMPARE_NUMBERS" -> {
            if (nums.size < 2) return "بدي رقمين على الأقل للمقارنة، واللي لقيته: " + nums.joinToString("، ") { fmtNum(it) }.ifBlank { "ولا رقم" } + "."
            // Taking max minus min keeps the reported difference non-negative whatever order the
            // numbers came in.
            val a = nums.max(); val b = nums.min()
            return "أكبر رقم ذكرته " + fmtNum(a) + " وأصغر رقم " + fmtNum(b) + "، والفرق بينهم " + fmtNum(a - b) + "."
        }
        "SUM_NUMBERS" -> return if (nums.isEmpty()) "ما ذكرت أرقام بالرسائل السابقة حتى اجمعها." else "الأرقام اللي ذكرتها: " + nums.joinToString(" + ") { fmtNum(it) } + " = " + fmtNum(nums.sum()) + "."
        "LIST_NUMBERS" -> return if (nums.isEmpty()) "ما في أرقام ذكرتها بالرسائل السابقة." else "الأرقام اللي ذكرتها فوق: " + nums.joinToString("، ") { fmtNum(it) } + "."
        "CALC_ADD" -> return if (nums.size >= 2) fmtNum(nums.first()) + " + " + fmtNum(nums.last()) + " = " + fmtNum(nums.first() + nums.last()) + "." else "ما قدرت حدد الرقمين من كلامك السابق."
        "CALC_SUB" -> return if (nums.size >= 2) fmtNum(nums.first()) + " − " + fmtNum(nums.last()) + " = " + fmtNum(nums.first() - nums.last()) + "." else "ما قدرت حدد الرقمين من كلامك السابق."
        "LIST_NAMES" -> {
            val names = windowNames(window)
            return if (names.isEmpty()) "ما انذكرت أسماء واضحة بالرسائل السابقة." else "الأسماء اللي انذكرت: " + names.joinToString("، ") + "."
        }
        "SUMMARY" -> {
            val topic = windowTopic(window)
            // Each turn is flattened to one line and cut at 90 characters with an ellipsis, so a
            // long answer cannot flood the summary.
            val lines = window.map {
                val who = if (it.fromUser) "انت" else "حوّلي"
                "• $who: " + it.text.replace("\n", " ").trim().let { t -> if (t.length > 90) t.take(90) + "…" else t }
            }
            return (if (topic.isNotBlank()) "حكينا عن $topic. " else "") + "آخر " + window.size + " رسائل:\n" + lines.joinToString("\n")
        }
        else -> {
            // Any other action recalls the last question and the last answer.
            val lastUser = window.lastOrNull { it.fromUser }?.text?.trim()
            val lastAnswer = window.lastOrNull { !it.fromUser }?.text?.trim()
            val topic = windowTopic(window)
            // Clauses are appended in order, and the fallback sentence applies only when nothing
            // at all was appended.
            return buildString {
                if (topic.isNotBlank()) append("آخر شي حكينا عنه $topic. ")
                if (!lastUser.isNullOrBlank()) append("آخر سؤال منك كان: «${lastUser.take(120)}»")
                if (!lastAnswer.isNullOrBlank()) append("، وجاوبتك: ${lastAnswer.replace("\n", " ").take(160)}")
                if (isEmpty()) append("لسا ما حكينا بشي قبل هالسؤال.")
            }
        }
    }
}

/** Very small topic detector over the window (domain keywords). */
fun windowTopic(turns: List<ChatTurn>): String {
    val text = normalizeAssistantText(turns.joinToString(" ") { it.text })
    val topics = listOf(
        "الرصيد" to listOf("رصيد", "مسبق", "لاحق"),
        "المبيعات" to listOf("بعت", "مبيعات", "بيع"),
        "الربح" to listOf("ربح", "مكسب", "صافي"),
        "الديون" to listOf("دين", "ديون", "بيطلبني"),
        "الزبائن" to listOf("زبون", "زباين", "حساب"),
        "التحويلات" to listOf("حول", "تحويل", "عملية", "عمليه"),
        "الفئات والأسعار" to listOf("فئة", "فئه", "فئات", "سعر"),
    )
    // Occurrences are counted by splitting, so text "a x a" split on "a" yields three parts,
    // meaning two hits; ties go to the earlier group.
    val best = topics.maxByOrNull { (_, words) -> words.sumOf { w -> text.split(w).size - 1 } }
    // With no hits at all maxByOrNull still returns the first group, so this contains check is
    // what yields an empty topic instead.
    return if (best != null && best.second.any { text.contains(normalizeAssistantText(it)) }) best.first else ""
}
