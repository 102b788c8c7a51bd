/*
 * Turns one free-text message, in Syrian dialect Arabic, into a structured AssistantQuery that
 * says what the user wants and over which period, carrier, kind and customer. The text is
 * normalized once, and keyword, regex and date parsers then pull out the raw facts: phone,
 * numbers, period, carrier, kind, transfer details and topic references. An ordered chain of
 * checks picks a direct intent, where the first match wins. If none matches, the message is read
 * as a follow-up that changes only the period, carrier or kind of the previous financial question,
 * or it falls to keyword and scoring fallbacks. Then the date window, kind, operation index and
 * transfer fields are resolved against the AssistantContext carried from earlier turns, and packed
 * into the result. periodLabelAr turns the resolved period key back into a display label.
 */
package com.elnotro.syriatelpay.core

import java.time.Instant
import java.time.ZoneId

/**
 * Reads context for the previous intent, period, carrier, kind, customer, date window, operation
 * index, pending and last transfer, and topic history, and reads recentTurns for conversation
 * replies. now is epoch milliseconds and is interpreted in the system default time zone. Nothing
 * in context is modified; every carried-over value is returned inside the new AssistantQuery.
 */
fun parseAssistantQuery(
    raw: String,
    context: AssistantContext,
    now: Long,
    recentTurns: List<ChatTurn>
): AssistantQuery {
    // «المحادثة الأخيرة» = آخر 10 رسائل فقط.
    val dialogue = recentTurns.takeLast(10)
    // Numbers mentioned in this same 10-turn window feed the SUM, LIST, COMPARE and CALC
    // conversation modes further down; when the window has none, those modes can never be chosen.
    val convNums = windowUserNumbers(dialogue)
    // Every keyword check below runs on this normalized text t. Only parseAppAction,
    // parseSettingsCommand and the pasted-carrier-message length test see the untouched raw
    // string.
    val t = convertArabicNumberWords(normalizeDialect(fuzzyCorrect(normalizeAssistantText(raw))))
    // Blank input after normalization short-circuits to HELP and passes the context period,
    // carrier, kind, customer query and date window through unchanged, so an empty message does
    // not reset the conversation state.
    if (t.isBlank()) return AssistantQuery(
        AssistantIntent.HELP, context.period, context.carrier, context.kind, context.customerQuery,
        dateStart = context.dateStart, dateEnd = context.dateEnd, dateLabel = context.dateLabel
    )

    // Three alternatives are tried: an international prefix (+963, 00963 or 963) with an optional
    // space or dash and an optional 0 before 9 and eight digits; a plain 09 plus eight digits; and
    // the grouped 09xx-xxx-xxx or 09xx xxx xxx form. The digit lookarounds stop a match from being
    // cut out of a longer digit run.
    val phoneRegex = Regex("""(?<!\d)(?:\+963|00963|963)[\s-]?0?9\d{8}(?!\d)|(?<!\d)09\d{8}(?!\d)|(?<!\d)09\d{2}[\s-]\d{3}[\s-]\d{3}(?!\d)""")
    val rawPhone = phoneRegex.find(t)?.value
    // phone is empty unless the first regex hit both normalizes and passes isValidSyrianPhone; a
    // matched but invalid number still leaves rawPhone set, so it is still removed from
    // textNoPhone.
    val phone = rawPhone
        ?.let { normalizeSyrianPhone(it) }
        ?.takeIf { isValidSyrianPhone(it) }
        .orEmpty()
    // The phone digits are removed before date, range, number and name parsing, so they are never
    // mistaken for an amount, a date or a customer name; whitespace is collapsed again after the
    // cut.
    val textNoPhone = if (rawPhone != null) t.replace(rawPhone, " ").replace(Regex("\\s+"), " ").trim() else t

    val action = parseAppAction(raw, t, phone)

    val zone = ZoneId.systemDefault()
    val now0 = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // تاريخ محدد أو مدى صريح يُقرأ من النص بعد حذف رقم الهاتف.
    val specificDate = parseSpecificDate(textNoPhone, now0)
    // specificDate is passed in so that parseRange can take the already-parsed single date into
    // account; both use the local date derived from now, not the wall clock.
    val explicitRange = parseRange(textNoPhone, now0, now, specificDate)

    // MTN spellings are tested before Syriatel, so a message naming both resolves to MTN.
    val mentionedCar: Carrier? = when {
        t.has("mtn", "ام تي ان", "امتين", "امتينان", "زين") -> Carrier.MTN
        t.has("سيريتل", "سيرياتيل", "سريتل", "syriatel") -> Carrier.SYRIATEL
        else -> null
    }
    // مرجع للشركة المقابلة ("الثانية") يطبّق الشركة المعاكسة.
    val otherCar = context.carrier != null && t.has("الثانيه", "التانيه", "الثاني", "التاني", "الاخري", "الاخرى", "غيرها", "الثانيه كم", "التانيه كم")
    val carrier = when {
        mentionedCar != null -> mentionedCar
        otherCar -> if (context.carrier == Carrier.MTN) Carrier.SYRIATEL else Carrier.MTN
        else -> context.carrier
    }

    // Order matters because phrases overlap: the day-before phrases contain the word for
    // yesterday, and the last-week and last-month phrases contain the bare week and month words.
    // The more specific keys are therefore tested first. An explicit range or date beats every
    // word-based period.
    val period: String? = when {
        explicitRange != null -> "range"
        specificDate != null -> "date"
        t.has("اول مبارح", "قبل مبارح", "اول امبارح", "قبل امبارح", "من يومين", "قبل يومين", "منذ يومين") -> "day_before"
        t.has("الاسبوع الماضي", "الاسبوع الفايت", "الاسبوع اللي راح", "الاسبوع اللي فات", "اسبوع الماضي", "الاسبوع المنصرم", "الاسبوع اللي قبلو", "الاسبوع اللي قبله", "اسبوع اللي راح") -> "last_week"
        t.has("الشهر الماضي", "الشهر الفايت", "الشهر اللي راح", "الشهر اللي فات", "شهر الماضي", "الشهر المنصرم", "الشهر اللي قبلو", "الشهر اللي قبله", "الشهر يلي راح") -> "last_month"
        t.has("مبارح", "امبارح", "امس", "البارحه") -> "yesterday"
        t.has("اليوم", "هاليوم", "النهارده") -> "today"
        t.has("هالاسبوع", "الاسبوع", "اسبوع") -> "week"
        t.has("هالشهر", "الشهر", "شهر") -> "month"
        t.has("هالسنه", "السنه", "سنه", "هالعام", "العام") -> "year"
        // شمولية: "كل الوقت/من الأول/إجمالي" → كل السجلات
        t.has("كل الوقت", "من الاول", "من البدايه", "اجمالي", "الكل", "بشكل كامل",
            "خلال كل البيع", "كل البيع", "من اول ما بلشت", "من اول ما بديت",
            "من يوم ما بلشت", "كل مبيعاتي", "كل شغلي",
            "من البدايه للنهايه", "على طول", "طول الفتره", "كل الفتره",
            "اجمالي ربحي", "ربحي الكلي", "مبيعاتي كلها") -> "all"
        else -> null
    }

    // Bills words are tested before units words, so a message containing both is treated as BILLS.
    val kind: String? = when {
        t.has("لاحق", "فواتير", "فاتوره", "بوست") -> "BILLS"
        t.has("مسبق", "وحدات", "بري") -> "UNITS"
        else -> null
    }

    val wantsOpen = t.has("افتح", "روح", "وديني", "خذني", "ورجيني", "فرجيني")
    // hasProfit marks any business or money vocabulary. Later it blocks small-talk intents such as
    // greetings, thanks, goodbye, how-are-you and WHY, so a greeting mixed with a money question
    // is not swallowed as chit-chat.
    val hasProfit = t.has("ربح", "بعت", "بيع", "مبيعات", "زبون", "زباين", "ديون", "دين", "رصيد", "حولت", "تحويل", "عمليات", "حساب", "قديش", "مين بيطلبني", "سيريتل", "mtn")

    // تذكّر: "تذكر إن ..." → نص للحفظ.
    val memoMatch = Regex("""(?:تذكر|احفظ|خزن|سجل عندك|دوّن|دون)\s*(?:انو|انه|أن|إن|ان)?\s*(.+)""").find(t)
    // The captured text is everything after the memo verb and an optional connective; anything
    // shorter than 3 characters after trimming is discarded, which leaves memoText empty and
    // prevents MEMORY_SAVE.
    val memoText = memoMatch?.groupValues?.get(1)?.trim()?.takeIf { it.length >= 3 }.orEmpty()

    // «أعطيني 10 زباين» → عدد مطلوب (افتراضي 5)
    val countMatch = Regex("""(?:احسن|افضل|اكتر|اكثر|اعطيني|عطيني|ورجيني)\s*(\d{1,3})""").find(t)
    // A count of up to three digits after a ranking or give-me word, clamped to 1..100, with a
    // default of 5. For example "اعطيني 250" gives 100 and "اعطيني 0" gives 1.
    val countValue = countMatch?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(1, 100) ?: 5

    // ─── تحويلة بجملة واحدة: فعل إرسال ثم مبلغ و/أو اسم ───
    val sendVerbs = setOf("حول", "حوّل", "ابعت", "ارسل", "عبي", "اشحن", "جهز", "ادفع", "عبّي", "ابعتلي", "حولي")
        .map { normalizeAssistantText(it) }.toSet()
    // Splitting on single spaces depends on the whitespace already being collapsed; blanks are
    // filtered in case of leading or double spaces.
    val words = textNoPhone.split(" ").filter { it.isNotBlank() }
    val hasSendVerb = words.any { it in sendVerbs }
    val sendVerbPhrase = t.has("ادفع فاتوره", "ادفع فاتورة")
    val inlineTransferIntent = hasSendVerb || sendVerbPhrase
    // The lookarounds reject digits that touch another digit, a slash, a dot or a dash, so
    // date-like tokens such as 12/3 yield no amount. A decimal comma becomes a dot, and zeros are
    // dropped. For example "ابعت 5000 و 2,5" gives [5000.0, 2.5].
    val nums = Regex("""(?<![\d/.-])(\d+(?:[.,]\d+)?)(?![\d/-])""").findAll(textNoPhone).mapNotNull { it.groupValues[1].replace(',', '.').toDoubleOrNull() }.filter { it > 0 }.toList()
    // Only the first positive number counts as the inline transfer amount, and only when a send
    // verb or the pay-bill phrase is present; otherwise it stays 0.0.
    val inlineAmount = if (inlineTransferIntent) nums.firstOrNull() ?: 0.0 else 0.0
    val priceWord = when {
        t.has("جديده", "جديدة", "بالجديد") -> "NEW"
        t.has("قديمه", "قديمة", "بالقديم") -> "OLD"
        else -> ""
    }
    // When fullWord is set, the transfer mode becomes FULL instead of PRICE, unless a
    // prepared-transfer branch supplies its own mode.
    val fullWord = t.has("كامله", "كامل", "يوصل", "يوصله", "وصله", "يصل", "رصيد كامل", "كاملين")

    val stopTransferNameWords = setOf(
        "حول", "ابعت", "ارسل", "عبي", "اشحن", "جهز", "ادفع", "رصيد", "ليره", "ليرة",
        "وحدات", "وحده", "مسبق", "لاحق", "الدفع", "فاتوره", "فواتير", "سيريتل", "سيرياتيل", "mtn",
        "رقم", "الى", "إلى", "ل", "ب", "من", "فضلك", "لو", "سمحت", "يا", "هلق", "الان",
        "بسرعه", "جديده", "قديمه", "بالجديد", "بالقديم", "جديد", "قديم", "بس", "فقط",
        "كمان", "برضو", "بدي", "عايز", "اريد", "حابب", "بدك", "كامله", "كامل",
        "يوصل", "يوصله", "وصله", "يصل", "كاملين", "سعر", "بسعر", "قيمه",
        "بقيمه", "مبلغ", "بمبلغ"
    ).map { normalizeAssistantText(it) }.toSet()
    // أسماء تبدأ بحرف اللام فلا يُحذف أولها كأنه حرف جر.
    val lamNames = setOf("ليث", "لينا", "لمى", "لارا", "ليلى", "ليان", "لؤي")
        .map { normalizeAssistantText(it) }.toSet()
    // Takes up to four words left after the send verb, amount and filler words as the recipient
    // name. A leading lam of four or more letters is dropped as a preposition, unless the word is
    // a listed lam-initial name or starts with the postpaid word; for example "لسامر" becomes
    // "سامر". Words holding any digit, or shorter than two letters, are skipped.
    val transferNameCandidate = if (inlineTransferIntent) words.asSequence()
        .map { w0 -> w0.trim('/', '-', '.') }
        .map { word ->
            if (word.length >= 4 && word.startsWith("ل") && word !in lamNames && !word.startsWith("لاحق")) word.drop(1) else word
        }
        .filter { it.isNotBlank() && it !in stopTransferNameWords && it !in sendVerbs && !it.any(Char::isDigit) && it.length >= 2 }
        .take(4)
        .joinToString(" ")
    else ""
    // Unlike nums, this takes the first digit run anywhere in textNoPhone with no lookarounds, and
    // it may be 0.0; it drives only the edit-amount branch.
    val singleNumericValue = Regex("""(\d+(?:[.,]\d+)?)""").find(textNoPhone)
        ?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
    // التحويلة المجهّزة: المعلّقة أولاً ثم آخر تحويلة
    val tgtPhone = context.pendingPhone.ifBlank { context.lastTransferPhone }
    val tgtName = context.pendingName.ifBlank { context.lastTransferName }
    // A pending amount is used only when it is positive; otherwise the amount of the last executed
    // transfer is used.
    val tgtAmt0 = context.pendingAmountOld.takeIf { it > 0 } ?: context.lastTransferAmountOld
    val tgtKind = context.pendingKind.ifBlank { context.lastTransferKind }.ifBlank { null }
    // The pending mode is used whenever a pending phone or a positive pending amount exists; a
    // pending name alone still falls back to the last transfer's mode.
    val tgtMode: String = if (context.pendingPhone.isBlank() && context.pendingAmountOld <= 0.0) context.lastTransferMode else context.pendingMode
    // The transfer-edit, repeat and same-to-someone-else branches run only when some prepared or
    // previous transfer exists.
    val hasTgt = tgtPhone.isNotBlank() || tgtAmt0 > 0.0 || tgtName.isNotBlank()

    // «رصيد <اسم>» يعني زبوناً؛ «كم رصيدي/رصيد سيريتل» يعني الرصيد فقط.
    val customerBalanceName = Regex("""رصيد\s+(.+)$""").find(textNoPhone)?.groupValues?.get(1)
        ?.let(::cleanCustomerName)
        ?.split(" ")
        ?.filterNot { it in setOf("ام", "تي", "ان", "امتيان") }
        ?.joinToString(" ")
        ?.trim().orEmpty()
    // A balance question needs the balance word, no customer name after it, and either a how-much
    // or remaining word, a named carrier, or a kind.
    val asksBalanceOnly = t.has("رصيد", "رصيدي", "الرصيد") &&
        customerBalanceName.isBlank() &&
        (t.has("كم", "قديش", "شو", "معي", "ضايل", "بقيان", "متبقي") || mentionedCar != null || kind != null)

    // العودة لموضوع سابق من سجل المحادثة.
    val history = context.history
    // An empty history means no topic. Same-customer phrases pick the newest entry with a name or
    // phone and force CUSTOMER_LOOKUP. Back-to-topic phrases pick the newest entry whose intent is
    // in the wanted set, or the newest entry of all. Previous-topic phrases take the second newest
    // entry, or the only one when history has a single item.
    val topic: ConversationTopic? = when {
        history.isEmpty() -> null
        t.has(
            "نفس الزبون", "الزبون اللي حكينا عنه", "الزبون اللي ذكرناه", "اللي قلتلك عنها قبل",
            "اللي حكينا عنه قبل", "الزبون اللي قبل", "نفس الشخص اللي حكينا عنه"
        ) -> history.lastOrNull { it.customerName.isNotBlank() || it.customerPhone.isNotBlank() }
            ?.copy(intent = AssistantIntent.CUSTOMER_LOOKUP)
        t.has(
            "ارجع لموضوع", "رجعني لموضوع", "نرجع لموضوع", "ارجع للموضوع", "رجعنا لموضوع", "ارجع لحديث",
            "موضوع الرصيد", "موضوع المبيعات", "موضوع الربح", "موضوع الديون", "موضوع الزباين", "موضوع الشغل"
        ) -> {
            // The first keyword group that matches decides the wanted set; with none, emptySet
            // makes the lastOrNull below fall back to the newest history entry.
            val wanted = when {
                t.has("رصيد") -> setOf(AssistantIntent.BALANCE, AssistantIntent.BALANCE_INQUIRY)
                t.has("مبيعات", "بيع", "شغل") -> setOf(AssistantIntent.SALES, AssistantIntent.TRANSFERS)
                t.has("ربح", "مكسب") -> setOf(AssistantIntent.PROFIT)
                t.has("ديون", "دين") -> setOf(AssistantIntent.DEBTS)
                t.has("زباين", "زبون") -> setOf(AssistantIntent.TOP_CUSTOMERS, AssistantIntent.CUSTOMER_LIST, AssistantIntent.CUSTOMER_LOOKUP)
                else -> emptySet()
            }
            history.lastOrNull { it.intent in wanted } ?: history.lastOrNull()
        }
        t.has(
            "الموضوع اللي قبل", "السؤال اللي قبل", "ارجع للي قبل",
            "اللي كنا نحكي عنه", "اللي كنا عم نحكي عنه"
        ) -> history.dropLast(1).lastOrNull() ?: history.lastOrNull()
        else -> null
    }
    // A recalled topic brings back its own carrier unless the user named one explicitly; in that
    // case even an other-carrier reference is replaced by the topic carrier, and the topic carrier
    // falls back to carrier only when null.
    val queryCarrier = if (topic != null && mentionedCar == null) topic.carrier ?: carrier else carrier

    val refersBack = t.has(
        "فوق", "ذكرتها", "ذكرته", "ذكرت", "قلتها", "قلته", "قلتلي", "حكينا", "حكيت",
        "الرسايل", "الرسائل", "المحادثه", "المحادثة", "السابق", "السابقه",
        "قبل شوي", "من شوي", "اخر شي", "آخر شي", "لخصلي", "لخص", "ملخص"
    )

    // رد محادثة مباشر يُبنى من الرسائل الأخيرة والأرقام المذكورة فيها.
    val conversation: Pair<String, List<Double>> = when {
        // SUMMARY is suppressed when the message also mentions work, status, sales or profit, so a
        // request to summarize the business reaches the GENERAL intent instead.
        dialogue.isNotEmpty() && t.has(
            "لخصلي", "لخص", "ملخص اخر", "ملخص الرسايل", "ملخص المحادثه",
            "شو حكينا", "عن شو حكينا", "شو كنا نحكي", "شو كنا عم نحكي"
        ) && !t.has("شغلي", "وضعي", "مبيعات", "ربحي") -> "SUMMARY" to emptyList()
        dialogue.isNotEmpty() && t.has(
            "اخر شي حكينا", "آخر شي حكينا", "شو اخر شي", "شو آخر شي", "اخر سؤال", "آخر سؤال",
            "شو قلتلك قبل", "شو سألتك", "شو سالتك", "شو كان سؤالي", "شو جاوبتني", "شو رديت", "شو كان ردك"
        ) -> "LAST_TOPIC" to emptyList()
        convNums.isNotEmpty() && t.has(
            "اجمع الارقام", "اجمع الأرقام", "مجموع الارقام", "مجموع الأرقام",
            "اجمعهم", "اجمعن", "جمع الارقام", "قديش مجموعهم", "كم مجموعهم",
            "مجموع اللي ذكرته", "اجمع اللي ذكرته", "اجمع اللي قلته"
        ) -> "SUM_NUMBERS" to convNums
        // LIST_NUMBERS is skipped when comparison words are present, which leaves those messages
        // for COMPARE_NUMBERS.
        convNums.isNotEmpty() && refersBack &&
            !t.has("قارن", "مقارنه", "مقارنة", "الفرق") &&
            t.has(
                "شو الارقام", "شو الأرقام", "الارقام اللي", "الأرقام اللي",
                "اذكر الارقام", "عدد الارقام"
            ) -> "LIST_NUMBERS" to convNums
        dialogue.isNotEmpty() && refersBack && t.has(
            "شو الاسماء", "شو الأسماء", "الاسماء اللي", "الأسماء اللي",
            "مين ذكرنا", "مين حكينا عنه", "مين حكينا عنهم"
        ) -> "LIST_NAMES" to emptyList()
        // Comparing needs at least two remembered numbers, and either an explicit back-reference
        // or no number in the current message, so "قارن 5 و 7" is not taken as a comparison of
        // older figures.
        convNums.size >= 2 && t.has(
            "قارن", "مقارنه", "مقارنة", "اي اكبر", "أي أكبر", "مين اكبر",
            "الفرق بينهم", "الفرق بينن", "اي اصغر", "أي أصغر"
        ) && (refersBack || nums.isEmpty()) -> "COMPARE_NUMBERS" to convNums
        // Adds to the most recently mentioned number: conversation numbers [3000, 8000] and "زيد
        // عليه 500" give [8000, 500].
        convNums.isNotEmpty() && nums.isNotEmpty() && t.has(
            "زود عليه", "زيد عليه", "ضيف عليه", "اضف عليه", "اجمع عليه", "زودها", "زيدها"
        ) -> "CALC_ADD" to listOf(convNums.last(), nums.first())
        // Subtracts from the largest remembered number rather than the latest one: with [20000,
        // 5000] and "دفع 3000 كم بقي", the pair is [20000, 3000]. max() cannot fail because the
        // list is checked non-empty first.
        convNums.isNotEmpty() && nums.isNotEmpty() && (
            t.has(
                "كم بيضل", "قديش بيضل", "كم بقي", "قديش بقي", "كم بيبقى", "شو الباقي",
                "كم الباقي", "نقص منه", "اطرح منه", "شيل منه", "خصم منه"
            ) || (t.has("دفع", "سدد", "رجعلي", "عطاني") && t.has("كم", "قديش", "بيضل", "بقي", "الباقي"))
        ) -> "CALC_SUB" to listOf(convNums.max(), nums.first())
        else -> "" to emptyList()
    }
    // A non-blank conversationMode short-circuits intent detection to CONVERSATION at the top of
    // the run block.
    val (conversationMode, conversationNumbers) = conversation

    // هل المحادثة الأخيرة كانت عن المساعد نفسه؟
    val recentText = dialogue.joinToString(" ") { normalizeAssistantText(it.text) }
    // The assistant counts as the recent subject when the last ten turns contain name,
    // who-are-you, assistant or age words, or the last history entry was a name, personality, meta
    // or how-are-you intent. This lets short follow-ups like "وعمرك" be read as personal
    // questions.
    val aboutAssistant = recentText.contains("اسمك") || recentText.contains("مين انت") ||
        recentText.contains("حولي") || recentText.contains("عمرك") ||
        history.lastOrNull()?.intent in setOf(
            AssistantIntent.NAME, AssistantIntent.PERSONALITY, AssistantIntent.META, AssistantIntent.HOW_ARE_YOU
        )
    val shortMessage = t.split(" ").filter { it.isNotBlank() }.size <= 5

    // intent and the transfer fields below are written only inside the run block. Each branch sets
    // what it needs and leaves with return@run, so the first matching check wins and later checks
    // never see the message.
    var intent: AssistantIntent? = null
    // ما يُنقل من التحويلة المجهّزة؛ يبقى فارغاً إلا في فروع التحويل.
    var priceMode = ""
    var fallbackPhone = ""
    var customerRef = ""
    var targetAmt = 0.0
    var transferKind: String? = null
    var transferMode: String? = null
    var topByCount = false

    // Fixed priority: conversation replies, personal chit-chat, app actions, categories, meta and
    // self-test, edits or repeats of the prepared transfer, topic recall, and why or how-much
    // follow-ups. Then come named customer follow-ups, the keyword tables and pattern checks, and
    // finally the broad money-word table. Moving a branch earlier changes which intent wins for
    // overlapping phrases.
    run {
        if (conversationMode.isNotBlank()) {
            intent = AssistantIntent.CONVERSATION
            return@run
        }
        if (shortMessage && t.has(
                "عمرك", "ساكن", "عايش", "صنعك", "برمجك", "مطورك", "عملك", "بتحب",
                "هواياتك", "انسان", "روبوت", "مشاعر", "طولك", "وزنك"
            ) && (aboutAssistant || t.startsWith("و") || t.has("شو", "كم", "قديش", "وين", "مين"))
        ) {
            intent = AssistantIntent.PERSONALITY
            return@run
        }
        if (shortMessage && aboutAssistant && t.has("كيفك", "شلونك", "شو اخبارك", "شو عامل")) {
            intent = AssistantIntent.HOW_ARE_YOU
            return@run
        }
        if (action != null) {
            intent = AssistantIntent.APP_ACTION
            return@run
        }
        if (isCategoryQuestion(t)) {
            intent = AssistantIntent.CATEGORIES
            return@run
        }
        if (t.has(
                "بتحلل", "بتفكر", "كيف بتشتغل", "كيف بتفهم", "انت ذكي", "شو حدودك", "بتعرف تحلل",
                "عندك عقل", "بتفهم علي", "بتتعلم", "كيف بتربط", "بتربط الرسايل", "عقلك", "بتحسب"
            ) || (t.has("بتتذكر", "بتحفظ") && !t.has("عني", "عنا", "شو قلتلك"))
        ) {
            intent = AssistantIntent.META
            return@run
        }
        if (t.has(
                "اختبر نفسك", "اختبر حالك", "فحص حولي", "افحص حالك", "سوي اختبار",
                "اعمل اختبار", "اختبار ذاتي", "اختبر الربط"
            )
        ) {
            intent = AssistantIntent.SELF_TEST
            return@run
        }
        // تعديل مبلغ التحويلة المجهّزة.
        if (hasTgt && singleNumericValue > 0.0 && t.split(" ").size <= 7 && t.has(
                "عدل", "غير", "خليها", "خليه", "بدلها", "بدلو", "صار المبلغ",
                "المبلغ صار", "بدل المبلغ", "غير المبلغ", "عدل المبلغ"
            )
        ) {
            intent = AssistantIntent.PREPARE_TRANSFER
            priceMode = priceWord
            fallbackPhone = tgtPhone
            customerRef = tgtName
            targetAmt = singleNumericValue
            transferKind = tgtKind
            transferMode = if (fullWord) "FULL" else tgtMode
            return@run
        }
        // نفس التحويلة لشخص آخر.
        if (hasTgt && t.has("نفس الشي ل", "نفس التحويل ل", "نفسها ل", "نفس العمليه ل")) {
            intent = AssistantIntent.PREPARE_TRANSFER
            priceMode = "OLD"
            customerRef = cleanCustomerName(t.substringAfterLast(" ل").trim())
            targetAmt = tgtAmt0
            transferKind = tgtKind
            transferMode = if (fullWord) "FULL" else tgtMode
            return@run
        }
        // تكرار التحويلة المجهّزة كما هي.
        if (hasTgt && t.split(" ").size <= 5 && t.has(
                "كررها", "كررو", "عيدها", "عيدو", "نفس الشي", "نفس التحويل", "نفس العمليه",
                "كرر التحويل", "اعملها مره تانيه", "سويها مره تانيه"
            )
        ) {
            intent = AssistantIntent.PREPARE_TRANSFER
            priceMode = "OLD"
            fallbackPhone = tgtPhone
            customerRef = tgtName
            targetAmt = tgtAmt0
            transferKind = tgtKind
            transferMode = tgtMode
            return@run
        }
        // A recalled topic replays its stored intent and customer, with the name preferred over
        // the phone.
        if (topic != null) {
            intent = topic.intent
            customerRef = topic.customerName.ifBlank { topic.customerPhone }
            return@run
        }
        val wordCount = t.split(" ").size
        // WHY only answers a previous intent and only for short messages of at most four words
        // without money vocabulary, so a longer question containing why is not swallowed.
        if (context.lastIntent != null && wordCount <= 4 && !hasProfit &&
            (t.split(" ").any { it in setOf("ليش", "ليه") } || t.has("شو السبب", "ليش هيك", "ليش يعني"))
        ) {
            intent = AssistantIntent.WHY
            return@run
        }
        // These how-much-then phrases repeat the previous intent unchanged; period, carrier and
        // kind may still differ, because they are resolved separately below.
        if (context.lastIntent != null && t.has(
                "كم صاروا", "قديش صاروا", "كم صارو", "قديش صارو", "شو صاروا", "شو صار",
                "يعني كم", "يعني قديش", "وبعدين كم", "طيب كم", "طيب قديش", "كم كان", "قديش كان",
                "كم كانوا", "قديش كانوا", "شو طلع", "شو طلعوا", "قديش طلع", "طيب وبعدين",
                "وبعدين", "كم يعني", "قديش يعني"
            )
        ) {
            intent = context.lastIntent
            return@run
        }
        // متابعة عن الزبون المذكور آخر مرة.
        if ((context.customerQuery.isNotBlank() || context.customerName.isNotBlank() || context.customerPhone.isNotBlank()) &&
            wordCount <= 7 && t.has(
                "وهو", "وهي", "هو كم", "هي كم", "كم عليه", "قديش عليه", "شو عليه",
                "حسابه", "حسابها", "حسابو", "دينه", "دينها", "دينو",
                "اخر تحويل له", "اخر تحويل الو", "اخر تحويل الها", "اخر عمليه له",
                "كم مره حولت له", "كم مره حولتلو", "قديش حولت له", "قديش حولتلو",
                "شو عمل", "وين وصل حسابه", "شو رقمه", "شو رقمو", "رقمه شو", "رقمو شو",
                "ايمت اخر مره", "امتى اخر مره", "شو اسمه", "شو اسمها",
                "هاد كم عليه", "هيدا كم عليه", "هداك كم عليه", "عليه كم", "عليه قديش"
            )
        ) {
            // The customer reference prefers the stored name, then the raw query, then the phone.
            customerRef = context.customerName.ifBlank { context.customerQuery }.ifBlank { context.customerPhone }
            intent = AssistantIntent.CUSTOMER_LOOKUP
            return@run
        }
        // Checked only after the follow-up branches. Phrases are tested top to bottom, so the
        // earlier memory-recall entry wins over memo saving, and both win over settings commands
        // and the summary or status phrases.
        intent = when {
            // The before-it phrases are ignored when a week, month, year or day word is present,
            // so period phrasing is not read as a request for the previous operation.
            t.has(
                "اللي قبلها", "اللي قبلو", "قبل الاخيره", "قبل الأخيرة",
                "العمليه اللي قبل", "واللي قبلها", "شو قبلها"
            ) && !t.has("اسبوع", "شهر", "سنه", "يوم") -> AssistantIntent.OP_PREV
            t.has("اللي بعدها", "واللي بعدها", "العمليه اللي بعد") -> AssistantIntent.OP_NEXT
            t.has(
                "شو عمرك", "كم عمرك", "عمرك كم", "وعمرك", "قديش عمرك", "مين صنعك", "مين برمجك",
                "مين مطورك", "مين عملك", "وين ساكن", "وين عايش", "شو بتحب", "شو هواياتك",
                "انت انسان", "انت روبوت", "عندك مشاعر"
            ) -> AssistantIntent.PERSONALITY
            t.has("نكتة", "نكته", "احكيلي نكتة", "ضحكني", "احكي نكتة") -> AssistantIntent.JOKE
            t.has(
                "المجموعه الشمسيه", "عاصمه", "مين رئيس", "جغرافيا", "فيزياء", "كيمياء",
                "احياء", "رياضيات", "ترجم", "شو يعني كلمه", "مجموعتنا الشمسيه"
            ) -> AssistantIntent.GENERAL_KNOWLEDGE
            t.has(
                "قايمه زبايني", "قايمه الزباين", "قائمه زبايني", "كل زبايني", "كل الزباين",
                "زبايني كامله", "زبايني كلهم", "اعطيني زبايني", "عطيني زبايني", "ورجيني زبايني",
                "اسماء زبايني", "قائمه كامله", "زبايني كامله", "قايمه"
            ) -> AssistantIntent.CUSTOMER_LIST
            t.has(
                "شو بتتذكر", "شو بتعرف عني", "ذاكرتك", "شو قلتلك", "قلتلك عن", "شو حكيتلك",
                "حكيتلك عن", "بتتذكر شو", "شو عندك عن", "شو بتعرف عن"
            ) -> AssistantIntent.MEMORY_RECALL
            memoText.isNotBlank() -> AssistantIntent.MEMORY_SAVE
            parseSettingsCommand(raw) != null -> AssistantIntent.SETTINGS_COMMAND
            t.has(
                "شو بتتذكر", "شو متذكر", "ذاكرتك", "شو حفظت", "شو بتعرف عني",
                "شو معلوماتك عني", "شو متذكر عني", "تذكر شو قلتلك"
            ) -> AssistantIntent.MEMORY_RECALL
            t.has(
                "لخص", "ملخص شغلي", "شو وضعي", "كيف شغلي", "شو عندي", "كم زبون عندي",
                "عدد الزباين", "عدد الزبائن", "كم فئه", "عدد الفئات", "اسم المحل",
                "شو اعداداتي", "عطيني فكره عن شغلي", "حلل شغلي", "شو اخبار الشغل"
            ) -> AssistantIntent.GENERAL
            t.has(
                "اخر يوم بعت", "ايمت اخر يوم", "امتى اخر يوم", "اخر يوم بيع", "اخر يوم شغل",
                "ايمتا اخر مره بعت", "اخر مره بعت"
            ) -> AssistantIntent.LAST_SALE_DAY
            t.has(
                "من ايمت ما بعت", "صارلي كم ما بعت", "من امتى ما بعت", "كم صارلي ما بعت", "منذ متى لم ابع"
            ) -> AssistantIntent.SINCE_LAST_SALE
            // The last-operation phrases yield to customer lookups when the message addresses a
            // specific person or account.
            t.has("اخر عمليه", "اخر تحويل", "اخر شي بعت", "اخر بيع", "شو اخر عمليه") &&
                !t.has("لابو", "لزبون", "حساب", "لأبو") -> AssistantIntent.LAST_OPERATION
            t.has("اول عمليه", "اول تحويل", "اول بيع", "اول شي بعت") -> AssistantIntent.FIRST_OPERATION
            t.has("اسوا يوم", "اضعف يوم", "اقل يوم بيع", "اسوا يوم شغل") -> AssistantIntent.WORST_DAY
            t.has(
                "اكتر ساعه بيع", "احسن ساعه", "اكثر ساعه", "اي ساعه ببيع اكتر", "اي ساعه اكتر بيع"
            ) -> AssistantIntent.BEST_HOUR
            else -> null
        }
        // A non-null intent means the table above matched; otherwise the chain continues with
        // pattern-based checks.
        if (intent != null) return@run
        // رسالة منسوخة من الشركة (نص طويل) → شرح الرد.
        if (t.has(
                "تم تحويل", "تمت العمليه", "وصل للحد الادنى", "رصيدك الحالي", "رصيد حسابك",
                "فشلت العمليه", "غير كاف", "لا يمكن اجراء", "تمت بنجاح", "عمليه ناجحه", "الرصيد المتبقي"
            ) && raw.length > 18
        ) {
            intent = AssistantIntent.EXPLAIN_RESPONSE
            return@run
        }
        // رقم هاتف وحده تقريباً → بحث زبون.
        if (phone.isNotBlank()) {
            // Treated as a bare phone lookup when no more than two letters remain after removing
            // the phone text and the international prefix.
            val letters = t.replace(phone, "").replace("+963", "").filter { it.isLetter() }
            if (letters.length <= 2) {
                intent = AssistantIntent.CUSTOMER_LOOKUP
                return@run
            }
        }
        // A message that is only a number, such as "5000" or "12.5", becomes AMOUNT_SUGGEST, and
        // the same t is parsed as the amount further down.
        if (Regex("^\\d+(\\.\\d+)?$").matches(t)) {
            intent = AssistantIntent.AMOUNT_SUGGEST
            return@run
        }
        if (factQuestionKey(t) != null || Regex("""(?:ايمت|امتى|متى)\s+(?:بيدفع|بيسدد|بيخلص)""").containsMatchIn(t)) {
            intent = AssistantIntent.USER_FACT
            return@run
        }
        // Greeting, thanks, goodbye and how-are-you all need the absence of money words. Kotlin
        // binds && tighter than ||, so the inquiry and open-screen branches read as (verb and
        // object) or fixed phrase.
        intent = when {
            t.has(
                "شو اسمك", "شو اسمك انت", "اسمك انت", "مين انت", "من انت", "عرف عن حالك",
                "عرف عن نفسك", "عرفني عليك", "عرفني عن نفسك", "انت مين", "اسمك شو",
                "شو بينادوك", "شو اسم المساعد", "اسم المساعد", "مين حضرتك", "انت شو"
            ) -> AssistantIntent.NAME
            t.has(
                "كيفك", "كيف حالك", "شو اخبارك", "شلونك", "شو عامل", "كيف امورك", "طمني عنك", "شو وضعك"
            ) && !hasProfit -> AssistantIntent.HOW_ARE_YOU
            t.has("شكرا", "يسلمو", "يسلم ايديك", "ممنونك", "كتر خيرك", "مشكور") && !hasProfit -> AssistantIntent.THANKS
            t.has(
                "وداعا", "باي", "مع السلامه", "يلا سلام", "بشوفك", "الى اللقاء", "تصبح على خير", "يلا باي"
            ) && !hasProfit -> AssistantIntent.GOODBYE
            t.has(
                "مرحبا", "هلا", "اهلا", "السلام عليكم", "سلام عليكم", "صباح الخير", "مسا الخير",
                "مساء الخير", "اهلين", "يا هلا", "هاي", "سلامات", "مرحبتين", "صباحو", "مساك",
                "يعطيك العافيه", "الله يعافيك", "كيف الحال", "شو الاخبار", "الحمد لله",
                "ان شاء الله", "ما شاء الله", "بسم الله", "اهلا وسهلا", "تمام"
            ) && !hasProfit -> AssistantIntent.GREETING
            // An inline transfer needs a send verb plus at least a phone, a positive amount or a
            // name candidate. It is refused when question words appear; the regex matches the
            // standalone how-many word only, so words merely containing those letters still pass.
            inlineTransferIntent &&
                (phone.isNotBlank() || inlineAmount > 0.0 || transferNameCandidate.isNotBlank()) &&
                !t.has("اخر", "كم مره", "مين", "حساب", "قديش", "امتى", "ايمت", "شو حساب") &&
                !Regex("(^| )كم( |$)").containsMatchIn(t) -> AssistantIntent.PREPARE_TRANSFER
            t.has("استعلم", "اكشف", "شيك", "افحص", "شوفلي", "جيبلي", "اعرفلي", "استعلام", "كشف") &&
                t.has("تحويله", "تحويلة", "تحويل", "عمليه", "عملية", "التحويلات", "تحويلات", "عمليات") ||
                t.has("استعلام عن تحويل", "كشف تحويله", "اخر التحويلات من الشركه") -> AssistantIntent.OPERATION_INQUIRY
            t.has("اكشف", "استعلم", "شيك", "افحص", "شوفلي", "شوف", "جيبلي", "اعرفلي", "كشف") &&
                t.has("رصيد", "رصيدي", "الرصيد") ||
                t.has("كشف رصيد", "استعلام رصيد") -> AssistantIntent.BALANCE_INQUIRY
            asksBalanceOnly -> AssistantIntent.BALANCE
            wantsOpen && t.has("السجل") || t == "السجل" -> AssistantIntent.OPEN_LOG
            wantsOpen && t.has("الزباين", "الزبائن") || t.has("افتح الزباين", "افتح الزبائن") -> AssistantIntent.OPEN_CUSTOMERS
            wantsOpen && t.has("الاعدادات") || t == "الاعدادات" -> AssistantIntent.OPEN_SETTINGS
            t.has(
                "افتح الدفع", "صفحه الدفع", "بدي حول", "بدي احول", "عايز احول", "روح للدفع", "افتح التحويل"
            ) -> AssistantIntent.OPEN_PAY
            t.has(
                "مساعده", "شو بتقدر", "شو تقدر تعمل", "شو بتقدر تعمل", "شو فيك تعمل", "شو بتعرف",
                "كيف استخدمك", "شو اسالك", "ساعدني", "شو بتعمل", "شو بتسوي", "شو وظيفتك",
                "شو ميزاتك", "ميزاتك", "شو الميزات", "شو عندك ميزات", "شو بتعرف تعمل", "قدراتك",
                "شو قدراتك", "شو خدماتك", "شو فيك تساعدني", "كيف بتساعدني", "علمني",
                "شو الشغلات اللي بتقدر", "شو بتفيدني", "فايدتك", "help"
            ) -> AssistantIntent.HELP
            else -> null
        }
        if (intent != null) return@run
        if (Regex("""(احسن|افضل|اكتر|اكثر|اقوي|اكبر|اهم|اعلي)\s+(زبون|زباين|عميل|حدا|واحد)""").containsMatchIn(t) ||
            t.has(
                "مين اكتر حدا", "اكتر حدا بيحول", "اكتر حدا بيشتري", "اكتر واحد بيحول",
                "اكتر واحد بيشتري", "مين بيحول عندي اكتر", "مين بيشتري مني اكتر", "زبوني الاول",
                "الزبون الاول", "زبون رقم واحد", "ترتيب الزباين", "ترتيب الزبائن", "رتب الزباين",
                "اكتر واحد حولتله", "اكتر واحد حولتلو", "اكتر واحد بعتله"
            )
        ) {
            intent = AssistantIntent.TOP_CUSTOMERS
            // Ranking switches to operation count instead of amount when a counting word appears.
            topByCount = t.has("عمليات", "عدد", "مرات", "تحويلات", "بالعدد")
            return@run
        }
        if (Regex("""(احسن|افضل|اقوي|اكبر)\s+يوم""").containsMatchIn(t) ||
            t.has("يوم الشغل الاقوي", "اقوي نهار")
        ) {
            intent = AssistantIntent.BEST_DAY
            return@run
        }
        // Name extraction runs on the phone-free text and only after every keyword table has
        // failed, so common phrases are never mistaken for customer names.
        val extractedName = extractCustomerName(textNoPhone)
        if (extractedName.isNotBlank()) {
            intent = AssistantIntent.CUSTOMER_LOOKUP
            customerRef = extractedName
            return@run
        }
        if (phone.isNotBlank() && t.has("مين", "حساب", "دين", "اخر تحويل", "معلومات", "قديش عليه", "كم مره")) {
            intent = AssistantIntent.CUSTOMER_LOOKUP
            customerRef = phone
            return@run
        }
        // The last keyword table: debts before balance before profit before transfers before
        // sales, so a message with several money words resolves to the earliest group.
        intent = when {
            t.has(
                "مين عليه", "مين مديون", "المديونين", "بيطلبني", "الي عند مين", "ديوني برا",
                "الديون اللي برا", "قديش الي ديون", "كم الي ديون", "مجموع الديون", "ديون الزباين",
                "اللي عليهم دين", "عليه دين", "ديون", "قديش الدين", "شو الدين", "مديون", "مستحق",
                "الي عند الناس"
            ) -> AssistantIntent.DEBTS
            t.has("رصيد", "معي قديش", "قديش معي", "ضايل معي", "بقيان", "متبقي", "شو معي", "ضايل", "balance") -> AssistantIntent.BALANCE
            t.has("ربح", "ارباح", "مكسب", "كسبت", "طلعلي", "صافي") -> AssistantIntent.PROFIT
            t.has("كم عمليه", "عدد العمليات", "عدد التحويلات", "كم تحويل", "عمليات", "تحويلات", "كم مره") -> AssistantIntent.TRANSFERS
            t.has(
                "بعت", "بعتت", "مبيعات", "اشتغلت", "الشغل", "شغل", "شغلي", "دخلت", "دخل",
                "حولت", "حصيله", "ايراد", "طلعت", "مجموع", "بيع"
            ) -> AssistantIntent.SALES
            else -> null
        }
    }
    // A read-only copy of the run block result that the follow-up, continuation and usesContext
    // checks below all test.
    val directIntent = intent

    // كلمات لا تغيّر الموضوع: رسالة منها فقط تُعدّ متابعة للسؤال السابق.
    val stopWords = setOf(
        "و", "mtn", "سيريتل", "سيرياتيل", "مبارح", "امبارح", "المبارح", "الامبارح", "اليوم",
        "بالشهر", "بالاسبوع", "بالسنه", "كم", "قديش", "شو", "ولاحق", "لاحق", "الدفع", "هو",
        "عليه", "وهو", "طيب", "رصيدو", "حسابو", "بس", "فقط", "لحالو", "لحاله", "لحالها",
        "يوم", "نهار", "الاثنين", "التنين", "الثلاثاء", "التلاتا", "الاربعاء", "الاربعا",
        "الخميس", "الجمعه", "السبت", "الاحد", "هالشهر", "الشهر", "الماضي", "هالاسبوع",
        "الاسبوع", "السنه", "هالسنه", "مسبق", "اول", "قبل", "الفايت", "كل", "الوقت",
        "الجاي", "القادم", "هلا", "هلق", "عن", "بالنسبه", "ام", "تي", "ان", "المسبق",
        "اللاحق", "قبلو", "قبله", "قبلها", "اللي", "يلي", "كان", "صار", "نفس", "السؤال",
        "لا", "مو", "هيك", "كمان", "برضو", "ايضا", "حصرا", "هي", "الو", "اله", "الها",
        "رقمه", "رقمو", "حسابه", "دينه", "عليها", "اخر", "تحويل", "عمليه", "مره", "ايمت",
        "امتى", "متى", "يعني", "تمام", "ماشي", "اوكي", "حاضر", "يلا", "نفسها", "لحالهن",
        "وحدها", "وحدو", "فقط", "شهر", "اسبوع", "سنه", "عام", "هاد", "هيدا", "الثانيه",
        "التانيه", "الثاني", "التاني", "الاخري", "غيرها", "هداك", "هادي", "من", "يومين",
        "المنصرم", "الراح", "راح", "فات", "ارجع", "موضوع", "حكينا", "ذكرناه", "قلتلك",
        "عنها", "عنه", "الزبون", "رصيد", "رصيدي", "المبيعات", "الربح", "الديون", "الشغل",
        "رجعني", "نرجع", "حديث", "كنا", "نحكي", "عم"
    ).map { normalizeAssistantText(it) }.toSet()

    // يحذف سابقة ملتصقة (و/ل/ب/ال...) إذا كان الباقي كلمة متابعة.
    fun followUpToken(token: String): String {
        // Longer prefixes come first, so a token such as "وبالشهر" is first tested with the prefix
        // "وب", leaving "الشهر", a stop word; the stripped form is returned. A token is never
        // reduced to nothing, and tokens whose remainder is not a stop word are returned as typed.
        for (prefix in listOf("وال", "ول", "وب", "و", "لل", "ل", "بال", "ب")) {
            if (token.length <= prefix.length || !token.startsWith(prefix)) continue
            if (token.removePrefix(prefix) in stopWords) return token.removePrefix(prefix)
        }
        return token
    }

    val tokens = t.split(" ").filter { it.isNotBlank() }.map { followUpToken(it) }
    // True when every token is a stop word after prefix stripping; an empty token list also passes
    // all(), which is why the checks below also test size.
    val onlyStopTokens = tokens.all { it in stopWords || it.isEmpty() }

    val financialKinds = setOf(
        AssistantIntent.PROFIT,
        AssistantIntent.SALES,
        AssistantIntent.TRANSFERS,
        AssistantIntent.BALANCE,
        AssistantIntent.BALANCE_INQUIRY,
        AssistantIntent.DEBTS,
        AssistantIntent.TOP_CUSTOMERS,
        AssistantIntent.CUSTOMER_LIST,
        AssistantIntent.CUSTOMER_LOOKUP,
        AssistantIntent.BEST_DAY,
        AssistantIntent.GENERAL
    )

    // متابعة للسؤال المالي السابق بتغيير الفترة/الشركة/النوع فقط.
    val continuing = directIntent == null && context.lastIntent != null && context.lastIntent in financialKinds &&
        tokens.isNotEmpty() && tokens.size <= 6 && onlyStopTokens &&
        (period != null || mentionedCar != null || kind != null || specificDate != null || explicitRange != null || otherCar)

    // A short fallback for he-or-how-much questions about the stored customer, used only when no
    // direct intent matched.
    val customerFollowUp =
        directIntent == null && (context.customerQuery.isNotBlank() || context.customerName.isNotBlank()) &&
            t.has("وهو", "هو كم", "كم عليه", "قديش عليه", "شو عليه") &&
            t.split(" ").size <= 5

    val onlyPeriodWords = period != null && tokens.size <= 4 && onlyStopTokens

    val finalIntent: AssistantIntent =
        when {
            directIntent != null -> directIntent
            customerFollowUp -> AssistantIntent.CUSTOMER_LOOKUP
            // The non-null assertion cannot throw here, because continuing already requires
            // context.lastIntent to be non-null.
            continuing -> context.lastIntent!!
            // A bare date or range with no other intent defaults to SALES, and so does a message
            // made only of period words.
            specificDate != null || explicitRange != null -> AssistantIntent.SALES
            // فترة فقط بدون كلمة ربح → مبيعات
            onlyPeriodWords -> AssistantIntent.SALES
            t.has("ربح", "مكسب", "كسب") -> AssistantIntent.PROFIT
            t.has("بيع", "بعت", "مبيعات", "شغل") -> AssistantIntent.SALES
            t.has("رصيد") -> AssistantIntent.BALANCE
            t.has("دين", "ديون", "بيطلبني") -> AssistantIntent.DEBTS
            t.has("زبون", "زباين") -> AssistantIntent.TOP_CUSTOMERS
            else -> scoreIntentConcepts(t) ?: AssistantIntent.UNKNOWN
        }

    // usesContext is true only when the intent came from the late keyword fallbacks or the concept
    // scoring, so the period, carrier and kind may still come from context, and the message was
    // not a continuation, a date, a range or a bare period.
    val usesContext = directIntent == null && !continuing && !customerFollowUp &&
        finalIntent != AssistantIntent.UNKNOWN && specificDate == null && explicitRange == null &&
        !onlyPeriodWords

    // A continued ranking keeps the previous by-count or by-amount choice, since the follow-up
    // words cannot express it.
    val queryTopByCount =
        if (continuing && finalIntent == AssistantIntent.TOP_CUSTOMERS) context.topByCount else topByCount

    // Follow-ups that reached CUSTOMER_LOOKUP without a reference fall back to the stored customer
    // name or query.
    if ((continuing || customerFollowUp) && finalIntent == AssistantIntent.CUSTOMER_LOOKUP && customerRef.isBlank()) {
        customerRef = context.customerName.ifBlank { context.customerQuery }
    }

    val resolvedPeriod: String
    val startMs: Long?
    val endMs: Long?
    val label: String

    // Priority for the time window: explicit range, then specific date, then a word period with
    // null bounds, then a recalled topic's window. A fresh ranking defaults to all time and a
    // fresh best-day question to the current month. Otherwise a previous date or range window is
    // carried over, or only the context period.
    when {
        explicitRange != null -> {
            startMs = explicitRange.first
            endMs = explicitRange.second
            label = explicitRange.third
            resolvedPeriod = "range"
        }
        specificDate != null -> {
            // A specific date covers from local midnight to the next local midnight, end
            // exclusive; computing both ends from atStartOfDay keeps days with a clock change
            // whole.
            startMs = specificDate.atStartOfDay(zone).toInstant().toEpochMilli()
            endMs = specificDate.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            label = dateLabelAr(specificDate)
            resolvedPeriod = "date"
        }
        period != null -> {
            startMs = null
            endMs = null
            label = ""
            resolvedPeriod = period
        }
        topic != null -> {
            startMs = topic.dateStart
            endMs = topic.dateEnd
            label = topic.dateLabel
            resolvedPeriod = topic.period
        }
        finalIntent == AssistantIntent.TOP_CUSTOMERS && context.lastIntent == null -> {
            startMs = null
            endMs = null
            label = ""
            resolvedPeriod = "all"
        }
        finalIntent == AssistantIntent.BEST_DAY && context.lastIntent == null -> {
            startMs = null
            endMs = null
            label = ""
            resolvedPeriod = "month"
        }
        context.period == "date" || context.period == "range" -> {
            startMs = context.dateStart
            endMs = context.dateEnd
            label = context.dateLabel
            resolvedPeriod = context.period
        }
        else -> {
            startMs = null
            endMs = null
            label = ""
            resolvedPeriod = context.period
        }
    }

    // Kind precedence: the prepared transfer's kind, then a kind word in this message, then the
    // recalled topic's kind, then the context kind, but the context kind only for a continuation.
    val resolvedKind = transferKind ?: kind ?: topic?.kind ?: if (continuing) context.kind else null

    val amount = if (finalIntent == AssistantIntent.AMOUNT_SUGGEST) t.toDoubleOrNull() ?: 0.0 else 0.0

    // Index 0 is the newest operation. With a stored index of 2, a previous-operation request
    // gives 3 and a next-operation request gives 1; next at 0 stays 0, and LAST_OPERATION always
    // resets to 0.
    val opIndex = when (finalIntent) {
        AssistantIntent.LAST_OPERATION -> 0
        AssistantIntent.OP_PREV -> context.opIndex + 1
        AssistantIntent.OP_NEXT -> (context.opIndex - 1).coerceAtLeast(0)
        else -> context.opIndex
    }

    // «حوّللي/ابعتلي» → التحويل لرقم المستخدم نفسه.
    val selfTransfer = finalIntent == AssistantIntent.PREPARE_TRANSFER && t.has(
        "حوللي", "حولي", "حول الي", "حول لرقمي", "حول لعندي", "حول لحسابي",
        "ابعتلي", "عبيلي", "حول لالي", "حول لايلي"
    )

    // The operation number written after a number word, up to nine digits so it fits in an Int,
    // wins over the first bare number, which is truncated to an Int; with neither, the result is
    // 0.
    val opId = if (finalIntent == AssistantIntent.OPERATION_INQUIRY) {
        Regex("""(?:رقم|رقمها|برقم)\s*(\d{1,9})""").find(textNoPhone)?.groupValues?.get(1)?.toIntOrNull()
            ?: nums.firstOrNull()?.toInt()
            ?: 0
    } else {
        0
    }

    // The about-what text after the topic preposition is kept only for MEMORY_RECALL and is empty
    // for every other intent.
    val aboutTopic = Regex("""(?:عن|بخصوص|حول)\s+(.+)$""").find(t)?.groupValues?.get(1)?.trim()
        ?.takeIf { finalIntent == AssistantIntent.MEMORY_RECALL }
        .orEmpty()

    // Argument order must match the AssistantQuery constructor. The phone falls back to the
    // prepared target's phone. A positive prepared amount beats the inline one, a blank price mode
    // takes the price word, and a missing mode becomes FULL or PRICE. The name candidate falls
    // back to customerRef only for transfers.
    return AssistantQuery(
        finalIntent,
        resolvedPeriod,
        queryCarrier,
        resolvedKind,
        customerRef,
        phone.ifBlank { fallbackPhone },
        startMs,
        endMs,
        label,
        queryTopByCount,
        amount,
        usesContext,
        mentionedCar != null || otherCar,
        kind != null,
        memoText,
        countValue,
        if (targetAmt > 0.0) targetAmt else inlineAmount,
        priceMode.ifBlank { priceWord },
        transferMode ?: if (fullWord) "FULL" else "PRICE",
        transferNameCandidate.ifBlank { if (finalIntent == AssistantIntent.PREPARE_TRANSFER) customerRef else "" },
        opIndex,
        continuing || customerFollowUp,
        period != null,
        parseSettingsCommand(raw)?.first.orEmpty(),
        parseSettingsCommand(raw)?.second.orEmpty(),
        aboutTopic,
        opId,
        selfTransfer,
        action,
        conversationMode,
        conversationNumbers
    )
}

/**
 * Maps a resolved period key to its Arabic display label; "date" and "range" share one generic
 * label, and "all" or any unrecognized key falls to the all-time label.
 */
fun periodLabelAr(period: String): String = when (period) {
    "today" -> "اليوم"
    "yesterday" -> "مبارح"
    "day_before" -> "أول مبارح"
    "week" -> "آخر 7 أيام"
    "last_week" -> "الأسبوع الماضي"
    "month" -> "هذا الشهر"
    "last_month" -> "الشهر الماضي"
    "year" -> "هالسنة"
    "date", "range" -> "هالفترة"
    else -> "كل الوقت"
}
