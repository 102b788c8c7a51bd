/*
 * Turns free-form Arabic statements into keyed UserFact records and answers questions about them.
 * extractFactsFromStatement runs a series of regexes over one statement to find the user's name,
 * shop, phone, age, city, preferences, payment weekdays and colours. extractUserFacts seeds the
 * list with settings values and then layers facts from every note on top. answerFactQuestion
 * rebuilds that list on each call, picks the right key or subject, and phrases a second-person
 * reply, using personShift where the stored text is in first person.
 */
package com.elnotro.syriatelpay.core

// Structured user facts extracted from saved notes and settings.

private val WEEKDAYS = listOf(
    "السبت", "سبت",
    "الأحد", "الاحد", "احد",
    "الاثنين", "الإثنين", "اثنين",
    "الثلاثاء", "ثلاثاء",
    "الأربعاء", "الاربعاء", "اربعاء",
    "الخميس", "خميس",
    "الجمعة", "الجمعه", "جمعة", "جمعه",
)

/**
 * Strips surrounding punctuation, including Arabic comma and question marks, and collapses inner
 * whitespace to single spaces, so values compare equal regardless of spacing.
 */
private fun cleanValue(value: String): String =
    value.trim().trim('.', ',', '،', '؟', '?', '!', ':', '؛', ';', '"', '«', '»')
        .replace(Regex("\\s+"), " ")
        .trim()

private fun cleanName(value: String): String {
    // A leading pronoun or preposition is removed first. An empty result then tells add to discard
    // the match, so names with digits, more than four words or a question word are silently
    // dropped.
    var name = cleanValue(value).replace(Regex("^(هو|هي|إلى|الى|ل|لـ)\\s+"), "")
    if (name.isBlank() || name.any { it.isDigit() }) return ""
    val words = name.split(" ")
    if (words.size > 4) return ""
    if (words.any { normalizeAssistantText(it) in setOf("شو", "مين", "كم", "قديش", "ليش", "كيف", "ايمت", "وين", "صار", "بدي", "عايز") }) return ""
    return name
}

fun extractFactsFromStatement(statement: String): List<UserFact> {
    val text = statement.trim()
    if (text.isBlank()) return emptyList()
    val result = mutableListOf<UserFact>()

    // Within one statement the first match for a key and subject pair wins, so earlier regexes
    // take priority over later ones for the same key. Values that are blank after cleaning are
    // ignored.
    fun add(key: String, value: String, subject: String = "") {
        val v = cleanValue(value)
        if (v.isBlank()) return
        if (result.any { it.key == key && it.subject == subject }) return
        result += UserFact(key, v, subject, text)
    }

    // The shop word names the shop only after «اسم» or before «اسمه/اسمها/هو», so «محلي بيفتح…»
    // gives no shop name.
    Regex("(?:اسم\\s+(?:محلي|محلنا|الدكان|دكاني)|(?:محلي|محلنا|الدكان|دكاني)\\s+(?:اسمه|اسمها|هو))\\s+(?:هو\\s+)?(.+)$").find(text)
        ?.let { add("shop_name", cleanName(it.groupValues[1])) }
    Regex("محل\\s+اسمه\\s+(.+)$").find(text)?.let { add("shop_name", cleanName(it.groupValues[1])) }

    Regex("(?:^|\\s)(?:اسمي|إسمي|اسمى)\\s+(?:هو\\s+)?(.+?)(?:\\s+واسم\\s+محلي|\\s+ومحلي|$)").find(text)
        ?.let { add("user_name", cleanName(it.groupValues[1])) }
    Regex("(?:بينادوني|ينادوني|لقبي|كنيتي)\\s+(?:هو\\s+)?(.+)$").find(text)
        ?.let { add("user_name", cleanName(it.groupValues[1])) }
    // The bare first-person fallback runs only when no explicit name pattern matched, and accepts
    // a single word, so a sentence starting that way («أنا ساكن بحلب») is not taken as a name.
    if (result.none { it.key == "user_name" }) {
        Regex("^أنا\\s+(.+)$").find(text)?.let { match ->
            val nameCandidate = cleanName(match.groupValues[1])
            if (nameCandidate.isNotBlank() && nameCandidate.split(" ").size == 1) add("user_name", nameCandidate)
        }
    }

    // Accepts 9 to 16 characters of Latin or Arabic-Indic digits, plus signs and spaces. The
    // digits are converted to Latin before normalizeSyrianPhone, and the fact is stored only when
    // isValidSyrianPhone accepts the result.
    Regex("(?:رقمي|رقم\\s+موبايلي|رقم\\s+هاتفي|موبايلي)\\s*(?:هو\\s*)?([0-9٠-٩+ ]{9,16})").find(text)?.let {
        val phone = normalizeSyrianPhone(it.groupValues[1].toLatinDigits())
        if (isValidSyrianPhone(phone)) add("user_phone", phone)
    }

    // The alternation takes one to three digits from a single script, and toLatinDigits stores
    // them as Latin digits.
    Regex("(?:عمري|عمرى)\\s+(\\d{1,3}|[٠-٩]{1,3})").find(text)?.let {
        add("user_age", it.groupValues[1].toLatinDigits())
    }

    Regex("(?:ساكن|عايش|مقيم)\\s+(?:ب|في|بـ)?\\s*(.+)$").find(text)?.let {
        add("user_city", cleanName(it.groupValues[1]))
    }

    // The preference goes through cleanValue only, not cleanName, so it keeps digits and phrases
    // of any length. Not liking (ما بحب) or hating (بكره) something names no preference.
    Regex("(?:بحب|بفضّل|بفضل|ما\\s+بحب|بكره)\\s+(.+)$").find(text)?.let {
        if (!it.value.startsWith("ما") && !it.value.startsWith("بكره")) add("preference", it.groupValues[1])
    }

    val normalized = normalizeAssistantText(text)
    // The first listed weekday whose normalized form is a whole word of the statement is used (so
    // «واحد» is no Sunday), and it is stored exactly as spelled in WEEKDAYS.
    val weekday = WEEKDAYS.firstOrNull { " $normalized ".contains(" ${normalizeAssistantText(it)} ") }
    if (weekday != null && (
            normalized.contains("بيدفع") ||
            normalized.contains("بيسدد") ||
            normalized.contains("دفعات") ||
            normalized.contains("بيخلص") ||
            normalized.contains("كل ")
        )) {
        // The subject is everything before the payment verb, cleaned like a name. A statement with
        // a weekday but no such verb prefix yields no payment_day fact.
        val beforePay = Regex("^(.+?)\\s+(?:بيدفع|بيسدد|بيخلص|دفعاته|تسديده)").find(text)?.groupValues?.get(1)?.let(::cleanName).orEmpty()
        if (beforePay.isNotBlank()) {
            add("payment_day", weekday, beforePay)
        }
    }

    // Attribute facts: person/object + color.
    val colors = mapOf(
        "ازرق" to "أزرق", "أزرق" to "أزرق", "اخضر" to "أخضر", "أخضر" to "أخضر",
        "احمر" to "أحمر", "أحمر" to "أحمر", "اصفر" to "أصفر", "أصفر" to "أصفر",
        "ابيض" to "أبيض", "أبيض" to "أبيض", "اسود" to "أسود", "أسود" to "أسود",
        "بني" to "بني", "رمادي" to "رمادي", "برتقالي" to "برتقالي", "بنفسجي" to "بنفسجي",
        "زهري" to "زهري", "وردي" to "وردي", "ذهبي" to "ذهبي", "فضي" to "فضي",
        "سماوي" to "سماوي", "كحلي" to "كحلي", "بيج" to "بيج", "زيتي" to "زيتي",
        "عنابي" to "عنابي", "فيروزي" to "فيروزي",
    )
    // Splits on punctuation and then on a space followed by the conjunction attached to an Arabic
    // letter, where two words stand before it and another word follows its own, so a word that
    // begins with that letter («وردي», «وليد») stays whole. The lookahead keeps that letter, so
    // each clause becomes its own segment, and fragments shorter than three characters are dropped.
    val segments = text.split(Regex("[.!؟?؛;،,]"))
        .flatMap { it.split(Regex("(?<=\\S\\s{1,9}\\S{1,40})\\s+و(?=[\\u0600-\\u06FF]\\S*\\s+\\S)")) }
        .map { it.trim() }
        .filter { it.length >= 3 }
    for (segment in segments) {
        val words = segment.split(" ").filter { it.isNotBlank() }
        if (words.size < 2) continue
        // The last word in the segment that names a color.
        val colorWord = words.lastOrNull { word ->
            colors.keys.map { normalizeAssistantText(it) }.contains(normalizeAssistantText(word))
        } ?: continue
        // Finds the map entry again so the stored colour uses the canonical spelling from the
        // value side, for example the hamza form, whichever spelling the user typed.
        val colorEntry = colors.entries.first { normalizeAssistantText(it.key) == normalizeAssistantText(colorWord) }
        // The subject is every word before the colour word, with colour filler words removed. One to
        // three remaining words are accepted, and anything longer is treated as a sentence rather
        // than a noun phrase.
        val subjectWords = words.take(words.lastIndexOf(colorWord))
            .filter { normalizeAssistantText(it) !in setOf("لون", "لونه", "لونها", "هو", "هي") }
        if (subjectWords.isEmpty()) continue
        if (subjectWords.size > 3) continue
        val subject = subjectWords.joinToString(" ")
        if (result.none { it.key == "attribute" && it.subject == subject }) {
            // The value is prefixed with the colour tag that answerFactQuestion strips again when
            // replying.
            result += UserFact("attribute", "لون:${colorEntry.value}", subject, text)
        }
    }

    return result
}

fun extractUserFacts(notes: List<String>, settingsName: String = "", storeName: String = ""): List<UserFact> {
    val result = mutableListOf<UserFact>()
    // Settings values come first with an empty subject. The overrides check below keeps notes from
    // replacing them, so settings always beat notes for name and shop.
    if (settingsName.isNotBlank()) result += UserFact("user_name", settingsName.trim())
    if (storeName.isNotBlank()) result += UserFact("shop_name", storeName.trim())
    notes.forEach { note ->
        splitMemoryFacts(note).forEach { fact ->
            extractFactsFromStatement(fact).forEach { extracted ->
                val overrides = (extracted.key == "user_name" && settingsName.isNotBlank()) || (extracted.key == "shop_name" && storeName.isNotBlank())
                if (!overrides) {
                    // Keep newest statement as winner for the same fact.
                    result.removeAll { it.key == extracted.key && it.subject == extracted.subject }
                    result += extracted
                }
            }
        }
    }
    return result
}

/**
 * A blank subject matches any entry with the key. Otherwise fuzzyNameScore must reach 45, and
 * lastOrNull returns the most recently added match.
 */
fun List<UserFact>.fact(key: String, subject: String = ""): UserFact? =
    lastOrNull { it.key == key && (subject.isBlank() || fuzzyNameScore(it.subject, subject) >= 45) }

// Turns first-person statements into second person. The lookarounds make only whole words match.
fun personShift(text: String): String {
    // Padding with spaces lets the lookbehind at the replacement step match the first word and the
    // lookahead match the last word.
    var shifted = " ${text.trim()} "
    for ((from, to) in listOf(
        "اسمي" to "اسمك", "إسمي" to "اسمك", "محلي" to "محلك", "رقمي" to "رقمك",
        "عمري" to "عمرك", "شغلي" to "شغلك", "زبايني" to "زباينك", "زبائني" to "زبائنك",
        "ديوني" to "ديونك", "رصيدي" to "رصيدك", "ربحي" to "ربحك", "مبيعاتي" to "مبيعاتك",
        "عندي" to "عندك", "بدي" to "بدك", "بحب" to "بتحب", "بفضل" to "بتفضل", "بفضّل" to "بتفضّل",
        "أنا" to "انت", "انا" to "انت", "لي" to "إلك", "عليّ" to "عليك",
    )) {
        // Only whole words followed by a space or punctuation are replaced, so a first-person
        // suffix inside a longer word is left alone.
        shifted = shifted.replace(Regex("(?<=\\s)" + Regex.escape(from) + "(?=[\\s.،,؟?!:؛;])"), to)
    }
    return shifted.trim()
}

// Paraphrases each excerpt into second person, drops blanks and duplicates, and joins the rest.
fun synthesizeExcerpts(excerpts: List<String>): String {
    val facts = excerpts
        .map { personShift(paraphraseFact(it)) }
        .filter { it.isNotBlank() }
        .distinct()
    if (facts.isEmpty()) return ""
    // Facts are joined with a connective phrase and end with one period. An empty list returns an
    // empty string rather than a lone period.
    return facts.joinToString("، وكمان ") + "."
}

fun factQuestionKey(normalized: String): String? {
    // The surrounding spaces let phrase checks work at either end. The branches are tested in
    // order, so a question matching several groups gets the first key.
    val t = " $normalized "
    return when {
        listOf("شو اسمي", "ما اسمي", "اسمي شو", "بتعرف اسمي", "تعرف اسمي", "مين انا", "من انا", "انا مين", "شو بينادوني", "شو لقبي").any { t.contains(it) } -> "user_name"
        listOf("شو اسم محلي", "اسم محلي شو", "شو اسم المحل", "محلي شو اسمه", "شو اسم دكاني").any { t.contains(it) } -> "shop_name"
        listOf("شو رقمي", "رقمي شو", "شو رقم موبايلي", "بتعرف رقمي").any { t.contains(it) } -> "user_phone"
        listOf("قديش عمري", "كم عمري", "شو عمري", "عمري قديش").any { t.contains(it) } -> "user_age"
        listOf("وين ساكن", "وين عايش", "وين مقيم", "وين محلي").any { t.contains(it) } -> "user_city"
        listOf("شو بحب", "شو بفضل", "شو تفضيلاتي", "شو بتحب عني").any { t.contains(it) } -> "preference"
        t.contains(" لون ") || t.contains("لونه شو") || t.contains("لونها شو") -> "attribute"
        else -> null
    }
}

fun answerFactQuestion(question: String, notes: List<String>, settingsName: String = "", storeName: String = ""): String? {
    val normalized = normalizeAssistantText(question)
    val facts = extractUserFacts(notes, settingsName, storeName)
    // Two word orders are recognized, question word then verb then subject, or subject then
    // question word then verb. Both match against normalized text, so the "not found" reply echoes
    // the normalized subject.
    Regex("(?:ايمت|امتى|متى|اي يوم)\\s+(?:بيدفع|بيسدد|بيخلص)\\s+(.+)$").find(normalized)?.let { match ->
        val subject = match.groupValues[1].trim()
        val fact = facts.fact("payment_day", subject)
        return if (fact != null) "${fact.subject} بيدفع عادةً يوم ${fact.value}." else
            "ما عندي معلومة محفوظة عن موعد دفع $subject. إذا بدك احفظها قلي «تذكر أن $subject بيدفع يوم…»."
    }
    Regex("(.+?)\\s+(?:ايمت|امتى|متى)\\s+(?:بيدفع|بيسدد)").find(normalized)?.let { match ->
        val subject = match.groupValues[1].trim()
        val fact = facts.fact("payment_day", subject)
        return if (fact != null) "${fact.subject} بيدفع عادةً يوم ${fact.value}." else
            "ما عندي معلومة محفوظة عن موعد دفع $subject. إذا بدك احفظها قلي «تذكر أن $subject بيدفع يوم…»."
    }
    // Color question: the subject follows "لون"; the best fuzzy match among attribute facts answers it.
    if (normalized.contains("لون")) {
        // Drops a leading question word plus the colour word and a trailing question word. For
        // example, a question about a car's colour reduces to the car's name, which is then
        // fuzzy-matched against attribute subjects.
        val subjectQuestion = Regex("^(شو|ما|ايش|ايه)?\\s*لون\\s+").replace(normalized, "").replace(Regex("\\s+(شو|ما)$"), "").trim()
        facts.filter { it.key == "attribute" }
            .maxByOrNull { fuzzyNameScore(it.subject, subjectQuestion) }
            ?.takeIf { fuzzyNameScore(it.subject, subjectQuestion) >= 45 }
            ?.let { return "لون ${it.subject} ${it.value.removePrefix("لون:")}." }
        // A question that names a subject with no matching attribute ends here. A blank subject
        // falls through to the key-based lookup below.
        if (subjectQuestion.isNotBlank()) return "ما عندي معلومة محفوظة عن لون $subjectQuestion."
    }
    // Keyed questions use facts.fact without a subject, so the newest fact for that key answers.
    val key = factQuestionKey(normalized) ?: return null
    val fact = facts.fact(key)
    return when (key) {
        "user_name" -> if (fact != null) "اسمك ${fact.value}." else "لسا ما قلتلي اسمك. شو اسمك؟"
        "shop_name" -> if (fact != null) "اسم محلك ${fact.value}." else
            "لسا ما بعرف اسم محلك. فيك تدخله من الإعدادات أو تقلي ياه."
        "user_phone" -> if (fact != null) "رقمك ${fact.value}." else
            "لسا ما بعرف رقمك. ضيفه من الإعدادات ← أرقامي."
        "user_age" -> if (fact != null) "عمرك ${fact.value} سنة." else "ما قلتلي عمرك من قبل."
        "user_city" -> if (fact != null) "انت ساكن ${if (fact.value.startsWith("ب")) fact.value else "ب${fact.value}"}." else "ما قلتلي وين ساكن من قبل."
        "preference" -> if (fact != null) "انت بتفضّل ${personShift(fact.value)}." else "ما عندي تفضيلات محفوظة عنك بعد."
        else -> null
    }
}

/**
 * Recognizes the user_name fallback reply from answerFactQuestion by two fragments of its text.
 * Rewording that reply would make this return false.
 */
fun isNameAsk(answer: String): Boolean =
    answer.contains("شو اسمك؟") && answer.contains("ما قلتلي")
