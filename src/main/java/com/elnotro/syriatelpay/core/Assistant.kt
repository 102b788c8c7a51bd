/*
 * Builds the fixed Arabic vocabulary tables that the assistant's text matching relies on. These
 * cover month and weekday names mapped to month numbers or DayOfWeek values, display names going
 * the other way, several stopword sets, fuzzy-match keywords, and a dictionary linking Latin name
 * spellings to Arabic. Every lookup key and every word set is passed through
 * normalizeAssistantText when these top-level values are initialized. Callers must therefore run
 * their tokens through the same function before a lookup, or spelling variants will miss. The
 * display tables are the exception: their values keep the original spelling for output. All tables
 * are private and read-only once built.
 */
package com.elnotro.syriatelpay.core

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import org.json.JSONObject

/**
 * Several spellings point to one month number, covering both naming systems with and without the
 * article or hamza, e.g. both كانون الثاني and يناير give 1. mapKeys runs after the literal map is
 * built, so if normalization turns two keys into the same string only the later entry survives;
 * all aliases of a month carry the same number, so such merges within a month change nothing.
 */
private val MONTH_NAMES = mapOf(
    "كانون الثاني" to 1, "كانون ثاني" to 1, "يناير" to 1,
    "شباط" to 2, "فبراير" to 2,
    "آذار" to 3, "مارس" to 3,
    "نيسان" to 4, "أبريل" to 4, "ابريل" to 4,
    "أيار" to 5, "مايو" to 5,
    "حزيران" to 6, "يونيو" to 6, "يونيه" to 6,
    "تموز" to 7, "يوليو" to 7, "يوليه" to 7,
    "آب" to 8, "أغسطس" to 8, "اغسطس" to 8,
    "أيلول" to 9, "سبتمبر" to 9,
    "تشرين الأول" to 10, "تشرين اول" to 10, "أكتوبر" to 10, "اكتوبر" to 10,
    "تشرين الثاني" to 11, "تشرين ثاني" to 11, "نوفمبر" to 11,
    "كانون الأول" to 12, "كانون اول" to 12, "ديسمبر" to 12,
    // --- خرائط أسماء الأشهر وأيام الأسبوع ---
    "يناير" to 1, "جانفي" to 1, "كانون الثاني" to 1,
    "فبراير" to 2, "شباط" to 2, "فيفري" to 2,
    "مارس" to 3, "اذار" to 3,
    "ابريل" to 4, "نيسان" to 4, "كانون الاول" to 12,
    "ماي" to 5, "ايار" to 5,
    "يونيو" to 6, "حزيران" to 6, "يونيه" to 6,
    "يوليو" to 7, "يوليه" to 7, "تموز" to 7,
    "اغسطس" to 8, "اب" to 8, "اب" to 8,
    "سبتمبر" to 9, "ايلول" to 9,
    "اكتوبر" to 10, "اوكتوبر" to 10, "تشرين الاول" to 10,
    "نوفمبر" to 11, "نونبر" to 11, "تشرين الثاني" to 11,
    "ديسمبر" to 12, "كانون الاول" to 12,
).mapKeys { normalizeAssistantText(it.key) }

/**
 * Includes spoken spellings such as التنين and التلاتا beside the standard forms, all resolving to
 * java.time DayOfWeek values so a caller can do date arithmetic on the result. Keys are normalized
 * like MONTH_NAMES, so raw user text will not match without the same normalization.
 * Keys are spelling variants to be found in folded text, so some keys are passed through
 * normalizeAssistantText so they match after folding.
 */
private val WEEKDAY_NAMES = mapOf(
    "الاثنين" to DayOfWeek.MONDAY, "التنين" to DayOfWeek.MONDAY,
    "الثلاثاء" to DayOfWeek.TUESDAY, "التلاتا" to DayOfWeek.TUESDAY,
    "الأربعاء" to DayOfWeek.WEDNESDAY, "الأربعا" to DayOfWeek.WEDNESDAY,
    "الخميس" to DayOfWeek.THURSDAY,
    "الجمعة" to DayOfWeek.FRIDAY,
    "السبت" to DayOfWeek.SATURDAY,
    "الأحد" to DayOfWeek.SUNDAY,
    "الاثنين" to DayOfWeek.MONDAY, "الاتنين" to DayOfWeek.MONDAY, normalizeAssistantText("الإثنين") to DayOfWeek.MONDAY,
    "الثلاثاء" to DayOfWeek.TUESDAY, "تلاتاء" to DayOfWeek.TUESDAY, normalizeAssistantText("ثلاثا") to DayOfWeek.TUESDAY,
    "الاربعاء" to DayOfWeek.WEDNESDAY, normalizeAssistantText("اربعا") to DayOfWeek.WEDNESDAY,
    "الخميس" to DayOfWeek.THURSDAY, "الخميص" to DayOfWeek.THURSDAY,
    "الجمعة" to DayOfWeek.FRIDAY, "الجمعه" to DayOfWeek.FRIDAY,
    "الاحد" to DayOfWeek.SUNDAY,
).mapKeys { normalizeAssistantText(it.key) }
/**
 * Runs the opposite direction for output, with exactly one standard, unnormalized name per day. A
 * DayOfWeek found through WEEKDAY_NAMES is therefore shown in this spelling rather than the
 * variant the user typed.
 * Display names keep their hamza because they are output, never matched.
 */
private val WEEKDAY_AR = mapOf(
    DayOfWeek.MONDAY to "الاثنين", DayOfWeek.TUESDAY to "الثلاثاء",
    DayOfWeek.WEDNESDAY to "الأربعاء", DayOfWeek.THURSDAY to "الخميس",
    DayOfWeek.FRIDAY to "الجمعة", DayOfWeek.SATURDAY to "السبت", DayOfWeek.SUNDAY to "الأحد",
)

/**
 * The leading entry shifts the list so a month number from 1 to 12 indexes its display name
 * directly, e.g. 3 gives آذار. Index 0 is not a month, so a caller must range-check before
 * indexing.
 */
private val MONTH_AR = listOf(
    "", "كانون الثاني", "شباط", "آذار", "نيسان", "أيار", "حزيران",
    "تموز", "آب", "أيلول", "تشرين الأول", "تشرين الثاني", "كانون الأول",
)

/**
 * Tokens excluded when picking a person's name out of a query: question words, time words, line
 * and balance terms, and short particles. Some words are listed twice (قديش, مسبق, لاحق); mapping
 * through normalization and then toSet collapses them, together with any spellings that normalize
 * to the same form.
 */
private val NAME_STOPWORDS = setOf(
    "شو", "كم", "قديش", "اليوم", "مبارح", "امبارح", "عندي", "عندك", "عنده", "الاول", "احسن", "افضل", "اكتر", "اكثر",
    "مين", "حدا", "واحد", "الكل", "عليه", "دينه", "دين", "ديون", "اخر", "تحويل", "تحويلات", "عمليه", "عمليات",
    "مره", "حولت", "حول", "عملت", "نفذت", "الي", "عند", "مني", "سيريتل", "سيرياتيل", "mtn", "كاش", "الكاش",
    "مسبق", "المسبق", "لاحق", "اللاحق", "الفواتير", "الوحدات", "الخط", "خطي", "حسابي", "رصيدي", "الدفع",
    "قديش", "معي", "رصيد", "مسبق", "لاحق", "الزباين", "الناس", "الربح", "المبيعات", "الشهر", "الاسبوع", "السنه",
    "هالشهر", "هالاسبوع", "لو", "سمحت", "يا", "و", "في", "من", "على", "عال", "برا",
).map(::normalizeAssistantText).toSet()

/**
 * Normalized once here, so comparisons against normalized input need no further processing. It is
 * kept as a List, so its order is preserved and duplicates produced by normalization are not
 * removed.
 */
private val FUZZY_KEYWORDS = listOf(
    "ربحي", "ربح", "مبيعات", "بعت", "زبون", "زباين", "مرحبا", "سيريتل",
    "رصيد", "رصيدي", "ديون", "دين", "تحويل", "مبارح", "اليوم", "الشهر",
    "الاسبوع", "ميزاتك", "قدراتك", "حساب", "مسبق", "لاحق",
).map(::normalizeAssistantText)

/**
 * Mixes filler and pronoun-like words with a handful of common given names such as احمد and محمد.
 * Membership is an exact match on normalized strings, so a spelling variant that normalization
 * does not merge with a listed word is not caught.
 */
private val FUZZY_STOPWORDS = setOf(
    "عليه", "عليها", "قديش", "عندي", "معي", "فيه", "منه", "لابو",
    "احمد", "محمد", "علي", "حسن", "خالد", "سامر", "رامي", "كريم",
    "نور", "ليث",
).map(::normalizeAssistantText).toSet()

// Maps Latin spellings and normalized Arabic forms of names to the normalized Arabic name.
private val NAME_DICTIONARY: Map<String, String> = buildMap {
    // Some Latin keys appear more than once (wael, ziad, samer, omar, youssef); each later put
    // overwrites with the identical Arabic value, so the repeats have no effect. Latin keys are
    // stored exactly as written, in lower case, without normalization.
    listOf(
        "ahmad" to "احمد",
        "ahmed" to "احمد",
        "mohammed" to "محمد",
        "mohamed" to "محمد",
        "muhammad" to "محمد",
        "mohammad" to "محمد",
        "elnotro" to "معتصم",
        "mutasem" to "معتصم",
        "moatasem" to "معتصم",
        "montaser" to "منتصر",
        "muntaser" to "منتصر",
        "montasir" to "منتصر",
        "muntasir" to "منتصر",
        "montasser" to "منتصر",
        "ali" to "علي",
        "omar" to "عمر",
        "umar" to "عمر",
        "khaled" to "خالد",
        "khalid" to "خالد",
        "abu" to "ابو",
        "abou" to "ابو",
        "umm" to "ام",
        "om" to "ام",
        "hassan" to "حسن",
        "hasan" to "حسن",
        "hussein" to "حسين",
        "hussain" to "حسين",
        "hossein" to "حسين",
        "ibrahim" to "ابراهيم",
        "ebraheem" to "ابراهيم",
        "youssef" to "يوسف",
        "yousef" to "يوسف",
        "yusuf" to "يوسف",
        "karim" to "كريم",
        "kareem" to "كريم",
        "samer" to "سامر",
        "samir" to "سمير",
        "rami" to "رامي",
        "ramy" to "رامي",
        "tarek" to "طارق",
        "tariq" to "طارق",
        "bilal" to "بلال",
        "belal" to "بلال",
        "mahmoud" to "محمود",
        "mahmud" to "محمود",
        "mustafa" to "مصطفي",
        "mostafa" to "مصطفي",
        "abdullah" to "عبدالله",
        "abdallah" to "عبدالله",
        "abdul" to "عبد",
        "abdel" to "عبد",
        "abd" to "عبد",
        "rahman" to "رحمن",
        "rahim" to "رحيم",
        "aziz" to "عزيز",
        "nour" to "نور",
        "noor" to "نور",
        "layla" to "ليلي",
        "laila" to "ليلي",
        "leila" to "ليلي",
        "fatima" to "فاطمه",
        "fatimah" to "فاطمه",
        "mariam" to "مريم",
        "maryam" to "مريم",
        "sara" to "ساره",
        "sarah" to "ساره",
        "hana" to "هنا",
        "hanaa" to "هناء",
        "rana" to "رنا",
        "dina" to "دينا",
        "lina" to "لينا",
        "hala" to "هاله",
        "maya" to "مايا",
        "zeina" to "زينه",
        "zaina" to "زينه",
        "roula" to "رولا",
        "rola" to "رولا",
        "basel" to "باسل",
        "bassel" to "باسل",
        "fadi" to "فادي",
        "fady" to "فادي",
        "nadim" to "نديم",
        "nadeem" to "نديم",
        "waleed" to "وليد",
        "walid" to "وليد",
        "jamal" to "جمال",
        "kamal" to "كمال",
        "nabil" to "نبيل",
        "nabeel" to "نبيل",
        "samih" to "سميح",
        "sameh" to "سامح",
        "amer" to "عامر",
        "amir" to "امير",
        "ameer" to "امير",
        "anas" to "انس",
        "ziad" to "زياد",
        "ziyad" to "زياد",
        "eyad" to "اياد",
        "iyad" to "اياد",
        "lyad" to "اياد",
        "laith" to "ليث",
        "layth" to "ليث",
        "faris" to "فارس",
        "fares" to "فارس",
        "majd" to "مجد",
        "majed" to "ماجد",
        "majid" to "ماجد",
        "raed" to "رائد",
        "raid" to "رائد",
        "wael" to "وائل",
        "wael" to "وائل",
        "haytham" to "هيثم",
        "haitham" to "هيثم",
        "osama" to "اسامه",
        "usama" to "اسامه",
        "tamer" to "تامر",
        "thaer" to "ثائر",
        "saer" to "ثائر",
        "ghassan" to "غسان",
        "gassan" to "غسان",
        "samer" to "سامر",
        "shadi" to "شادي",
        "shady" to "شادي",
        "hadi" to "هادي",
        "hady" to "هادي",
        "ramiz" to "رامز",
        "ramez" to "رامز",
        "nizar" to "نزار",
        "nezar" to "نزار",
        "bashar" to "بشار",
        "bachar" to "بشار",
        "alaa" to "علاء",
        "ala" to "علاء",
        "bahaa" to "بهاء",
        "bahaa" to "بهاء",
        "diaa" to "ضياء",
        "safaa" to "صفاء",
        "wafaa" to "وفاء",
        "asmaa" to "اسماء",
        "khalil" to "خليل",
        "khaleel" to "خليل",
        "jalil" to "جليل",
        "adil" to "عادل",
        "adel" to "عادل",
        "fouad" to "فؤاد",
        "fuad" to "فؤاد",
        "ziad" to "زياد",
        "jihad" to "جهاد",
        "jehad" to "جهاد",
        "imad" to "عماد",
        "emad" to "عماد",
        "iyad" to "اياد",
        "suhail" to "سهيل",
        "sohail" to "سهيل",
        "nidal" to "نضال",
        "nedal" to "نضال",
        "talal" to "طلال",
        "hilal" to "هلال",
        "helal" to "هلال",
        "jamal" to "جمال",
        "salam" to "سلام",
        "islam" to "اسلام",
        "iman" to "ايمان",
        "eman" to "ايمان",
        "amal" to "امل",
        "amany" to "اماني",
        "amani" to "اماني",
        "ghada" to "غاده",
        "nada" to "ندي",
        "huda" to "هدي",
        "hoda" to "هدي",
        "muna" to "مني",
        "mona" to "مني",
        "rasha" to "رشا",
        "reem" to "ريم",
        "rim" to "ريم",
        "dania" to "دانيا",
        "danya" to "دانيا",
        "aya" to "ايه",
        "ayah" to "ايه",
        "lama" to "لمي",
        "tala" to "تالا",
        "jana" to "جني",
        "layan" to "ليان",
        "yazan" to "يزن",
        "yamen" to "يامن",
        "yamin" to "يامن",
        "kenan" to "كنان",
        "kinan" to "كنان",
        "adnan" to "عدنان",
        "marwan" to "مروان",
        "safwan" to "صفوان",
        "radwan" to "رضوان",
        "ghazwan" to "غزوان",
        "sulaiman" to "سليمان",
        "suleiman" to "سليمان",
        "soliman" to "سليمان",
        "ismail" to "اسماعيل",
        "ismael" to "اسماعيل",
        "ismaeil" to "اسماعيل",
        "issa" to "عيسي",
        "isa" to "عيسي",
        "mousa" to "موسي",
        "musa" to "موسي",
        "haroun" to "هارون",
        "harun" to "هارون",
        "aaron" to "هارون",
        "zakaria" to "زكريا",
        "yahya" to "يحيي",
        "yehya" to "يحيي",
        "ilyas" to "الياس",
        "elias" to "الياس",
        "george" to "جورج",
        "georges" to "جورج",
        "michel" to "ميشيل",
        "michael" to "ميشيل",
        "antoine" to "انطوان",
        "antoun" to "انطوان",
        "elie" to "ايلي",
        "ely" to "ايلي",
        "charbel" to "شربل",
        "tony" to "طوني",
        "toni" to "طوني",
        "joseph" to "جوزيف",
        "youssef" to "يوسف",
        "pierre" to "بيار",
        "samir" to "سمير",
        "nassim" to "نسيم",
        "naseem" to "نسيم",
        "wassim" to "وسيم",
        "wasim" to "وسيم",
        "karam" to "كرم",
        "jad" to "جاد",
        "adam" to "ادم",
        "omar" to "عمر",
    ).forEach { (latin, arabic) ->
        put(latin, normalizeAssistantText(arabic))
        // Each Arabic value is also stored as its own key, so one lookup serves both scripts. For
        // example, ahmed gives the normalized احمد, and the normalized احمد gives itself; a token
        // found in neither form returns null.
        put(normalizeAssistantText(arabic), normalizeAssistantText(arabic))
    }
}

/**
 * Words skipped when reading a memory question: question words, verbs about telling and
 * remembering, time words and connectives. Like the other sets, it is normalized once, so a
 * contains check only works on tokens normalized the same way.
 */
private val MEMORY_STOPWORDS = setOf(
    "شو", "كم", "قديش", "عندي", "عني", "عنه", "عنها", "في", "من", "على", "الى",
    "هل", "ما", "مين", "ايمت", "كيف", "قلتلك", "قلت", "بتتذكر", "تذكر",
    "ذاكرتك", "حفظت", "معلومه", "معلومات", "الشغل", "شغلي", "اليوم", "مبارح",
    "هلق", "يعني", "انو", "انه", "كان", "صار", "عند",
).map(::normalizeAssistantText).toSet()


/*
 * Keeps the assistant's conversation state between turns. nextAssistantContext folds each parsed
 * query into the previous AssistantContext, and the two JSON functions save that context as a
 * string and rebuild it. Light intents only advance the turn counter. Other intents replace the
 * period, dates and top flag from the query, carry carrier, kind, phone and name forward when the
 * query leaves them empty, and append a capped topic to history. Loading is lenient, and the keys
 * written by assistantContextToJson must match the ones read back.
 */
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
        carrier = effectiveCarrier,
        kind = effectiveKind,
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

/*
 * Turns free Arabic or Latin text into a past calendar date and an Arabic date label.
 * normalizeAssistantText folds spelling variants first, and every lookup key and phrase is
 * compared in that folded form. parseSpecificDate tries fixed patterns in priority order, from
 * full numeric dates down to month names, weekdays and day-of-month hints. The first pattern that
 * gives a valid date wins. Guessed dates with no year are pushed back so they do not land after
 * today.
 */
/**
 * Results from every step depend on this folding, so changing any rule changes which map keys and
 * phrases can match.
 */
fun normalizeAssistantText(text: String): String {
    var s = text.toLatinDigits().lowercase()                        // lowercase لسلامة اللاتينية
    s = s.replace('إ', 'ا').replace('أ', 'ا').replace('آ', 'ا').replace('ٱ', 'ا') // ↦ ا
    s = s.replace('ة', 'ه')                                         // التاء المربوطة ↦ هاء
    s = s.replace('ى', 'ي')                                         // الألف المقصورة ↦ ياء
    s = s.replace('ؤ', 'و').replace('ئ', 'ي')
    s = s.replace("ء", "")                                         // إسقاط الهمزة المنفردة
    s = s.replace("ـ", "")                                         // إسقاط التطويل (الكشيدة)
    s = s.replace(Regex("[\\u064B-\\u065F\\u0670]"), "")           // إسقاط التشكيل (حركات/شدة/سكون/خنجرية)
    // إسقاط كل علامات الترقيم المشتركة (ASCII + العربية)، تُستبدل بفراغ ثم تُطوى المسافات.
    // عربية: ؟ ، ؛ « ». لاتينية: ? ! : " ' () [] {} <> | \ @ # $ % ^ & * _ + = ~ `
    s = s.replace(Regex("[\\u061F?!\\u060C\\u061B:\"'\\u00AB\\u00BB()\\[\\]{}<>|\\\\@#\$%^&*_+=~`]"), " ")
    s = s.replace(Regex("\\s+"), " ").trim()
    return s
}

// مساعد قراءة النية (مطبّعة)
private fun String.has(vararg phrases: String): Boolean =
    phrases.any { contains(normalizeAssistantText(it)) }

// --- مساعدات التواريخ (حدود آمنة مع حماية lengthOfMonth) ---
private fun clampedDate(year: Int, month: Int, day: Int): LocalDate? {
    // Days up to 31 pass for any month and are then clamped; for example (2023, 2, 31) gives
    // 2023-02-28, while month 13 gives null.
    if (month !in 1..12 || day !in 1..31) return null
    val first = LocalDate.of(year, month, 1)
    val d = minOf(day, first.lengthOfMonth())
    return first.withDayOfMonth(d)
}
// إذا وقع التاريخ في المستقبل يُرجَع سنة كاملة إلى الوراء.
private fun pastAdjusted(date: LocalDate, today: LocalDate): LocalDate =
    if (date.isAfter(today)) date.minusYears(1) else date

/**
 * Each numbered step returns on its first valid match, so step order sets precedence; only a null
 * from clampedDate lets a later step try.
 */
private fun parseSpecificDate(t: String, today: LocalDate): LocalDate? {
    // 1) ISO YYYY-MM-DD
    Regex("(?<!\\d)(\\d{4})[/\\-.](\\d{1,2})[/\\-.](\\d{1,2})(?!\\d)").find(t)?.let {
        val (y, m, d) = it.destructured
        clampedDate(y.toInt(), m.toInt(), d.toInt())?.let { return it }
    }
    // 2) DD/MM/YYYY أو M/D/YY
    Regex("(?<!\\d)(\\d{1,2})[/\\-.](\\d{1,2})[/\\-.](\\d{2,4})(?!\\d)").find(t)?.let {
        val (a, b, c) = it.destructured
        // Two-digit years are taken as 2000-based: 24 becomes 2024.
        var yr = c.toInt(); if (yr < 100) yr += 2000
        val first = a.toInt(); val second = b.toInt()
        // Day-first is the default. The two numbers are swapped only when that is the only valid
        // reading: 3/25/24 becomes day 25, month 3, while 5/3/24 stays day 5, month 3.
        val (day, month) = if (second > 12 && first <= 12) second to first else first to second
        clampedDate(yr, month, day)?.let { return it }
    }
    // 3) يوم + اسم شهر + سنة اختيارية
    val monthAlt = MONTH_NAMES.keys.sortedByDescending { it.length }
        .joinToString("|") { it.replace(" ", "\\s+") }
    // Longest names come first in monthAlt so a short name such as اب cannot match the start of
    // ابريل. Spaces in names become \s+ to allow multi-word months.
    Regex("(?<!\\d)ب?(\\d{1,2})\\s*(?:من\\s+)?($monthAlt)(?:\\s+(?:سنه\\s*)?(\\d{4}))?(?!\\d)").find(t)?.let {
        val month = MONTH_NAMES[normalizeAssistantText(it.groupValues[2])] ?: return@let
        val day = it.groupValues[1].toInt()
        val yr = it.groupValues[3].toIntOrNull()
        // An explicit year is kept as given. Without one, the current year is used and
        // pastAdjusted may move the date back a year, so 20 December seen in June gives last
        // December.
        if (yr != null) clampedDate(yr, month, day)?.let { d -> return d } else
            clampedDate(today.year, month, day)?.let { d -> return pastAdjusted(d, today) }
    }
    // 4) كلمة شهر ثم يوم (بهذا الترتيب) — «جانفي 15» / «يناير 5»
    Regex("($monthAlt)\\s+(\\d{1,2})(?!\\d)").find(t)?.let {
        val month = MONTH_NAMES[normalizeAssistantText(it.groupValues[1])] ?: return@let
        val day = it.groupValues[2].toInt()
        clampedDate(today.year, month, day)?.let { d -> return pastAdjusted(d, today) }
    }
    // 5) يوم/شهر بلا سنة
    Regex("(?<!\\d)(\\d{1,2})[/\\-](\\d{1,2})(?![/\\-\\d])").find(t)?.let {
        val a = it.groupValues[1].toInt(); val b = it.groupValues[2].toInt()
        val (day, month) = if (b > 12 && a <= 12) b to a else a to b
        clampedDate(today.year, month, day)?.let { d -> return pastAdjusted(d, today) }
    }
    // 6) يوم الأسبوع
    for ((name, dow) in WEEKDAY_NAMES.entries.sortedByDescending { it.key.length }) {
        if (t.contains(name)) {
            // Days run from 1 (Monday) to 7. If today is Wednesday (3) and the target is Monday
            // (1), delta is 2, so the result is 2 days back, or 5 ahead with a future word.
            val delta = (today.dayOfWeek.value - dow.value + 7) % 7          // 1=الإثنين..7=الأحد
            val future = t.has("الجاي", "الجايه", "القادم", "القادمه", "اللي جاي")
            val past = t.has("الماضي", "الماضيه", "الفايت", "الفايته", "اللي راح", "اللي فات")
            return when {
                // On the same weekday, future and past words mean a full week away, and a bare
                // name means today.
                future -> today.plusDays(if (delta == 0) 7L else (7 - delta).toLong())
                past   -> today.minusDays(if (delta == 0) 7L else delta.toLong())
                else   -> today.minusDays(delta.toLong())                    // الأقرب الماضي
            }
        }
    }
    // 7) يوم-من-الشهر مع دلالة (شهر ماضٍ) أو بلا دلالة (يقفز شهراً إذا مستقبلٌ)
    val lastMonth = t.has("الشهر الماضي", "الشهر الفايت", "الشهر اللي راح", "الشهر اللي فات", "شهر الماضي")
    // Checks run in order: an explicit marker such as يوم 5, then N الشهر, then اول الشهر as day
    // 1.
    val dayOfMonth = Regex("(?:يوم|نهار|بتاريخ|تاريخ)\\s*ب?(\\d{1,2})(?!\\d)").find(t)?.groupValues?.get(1)?.toIntOrNull()
        ?: Regex("(?<!\\d)(\\d{1,2})\\s+(?:من\\s+)?الشهر").find(t)?.groupValues?.get(1)?.toIntOrNull()
        ?: if (t.has("اول الشهر")) 1 else null
    if (dayOfMonth != null && dayOfMonth in 1..31) {
        val base = if (lastMonth) today.minusMonths(1) else today
        val date = clampedDate(base.year, base.monthValue, dayOfMonth) ?: return null
        // With no last-month hint, a day later than today falls back one month; on the 10th, day
        // 20 gives the 20th of the previous month.
        if (!lastMonth && date.isAfter(today)) {                              // يوم مستقبلي في الشهر الحالي → قفز شهر
            val prev = today.minusMonths(1)
            return clampedDate(prev.year, prev.monthValue, dayOfMonth)
        }
        return date
    }
    return null
}

fun dateLabelAr(date: LocalDate): String {
    val dow = WEEKDAY_AR[date.dayOfWeek]
    // For example, 2024-03-05 gives يوم الثلاثاء 05/03/2024.
    val fmt = String.format("%02d/%02d/%04d", date.dayOfMonth, date.monthValue, date.year)
    return "يوم $dow $fmt"
}

private fun hourAdjust(hour: Int, t: String): Int {
    var h = hour
    // Evening words turn 1 to 11 into 13 to 23, so 3 with مساء gives 15; 12 with a night word
    // gives 0.
    if (h in 1..11 && t.has("مسا", "مساء", "عصرا", "العصر", "بالليل", "ليلا")) h += 12
    if (h == 12 && t.has("ليلا", "بالليل", "نص الليل")) h = 0
    return h.coerceIn(0, 23)
}

/*
 * Turns a normalized Arabic query into a time window and pulls a customer name out of it.
 * parseRange tries its patterns in a fixed order: last hour, hour span, single hour, week, month,
 * then year. The first one that matches returns a start and an exclusive end in epoch milliseconds
 * plus an Arabic label; if none match it returns null. extractCustomerName runs its regexes in
 * order, passes each capture through cleanCustomerName, and returns the first non-blank result.
 */
// ───── Date parsing ───────

private fun parseRange(t: String, today: LocalDate, now: Long, specificDate: LocalDate?): Triple<Long, Long, String>? {
    val zone = ZoneId.systemDefault()
    // Converts a local date and a whole hour to epoch milliseconds in the device's default zone,
    // so every bound follows the system time zone.
    fun ms(local: LocalDate, hour: Int = 0): Long =
        local.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()

    // آخر 60 دقيقة
    if (t.has("اخر ساعه", "باخر ساعه", "من ساعه لهلق", "الساعه الماضيه", "الساعه اللي راحت", "اخر 60 دقيقه")) {
        // The end is now + 1 so that an event stamped exactly at now still falls inside the
        // end-exclusive window.
        return Triple(now - 60L * 60_000, now + 1, "آخر ساعة")
    }

    // بين الساعة X و Y
    val between = Regex("(?:بين|من)\\s+(?:الساعه\\s*)?(\\d{1,2})(?:\\s*(?:و|ل|الى|للساعه|حتى)\\s*(?:الساعه\\s*)?(\\d{1,2}))").find(t)
    // The hour word must also be present, so a bare number range without it does not become an
    // hour span.
    if (between != null && t.contains("ساعه")) {
        var startH = hourAdjust(between.groupValues[1].toInt(), t)
        var endH = hourAdjust(between.groupValues[2].toInt(), t)
        // An end at or before the start is shifted 12 hours and capped at 24. For example, 10 to 3
        // becomes 10 to 15, and 22 to 11 becomes 22 to 23.
        if (endH <= startH) {
            endH += 12
            endH = minOf(endH, 24)
        }
        // An end of 24 maps to midnight of the next day, because atTime does not accept hour 24.
        // The label prints it as 0.
        return Triple(ms(today, startH), if (endH == 24) ms(today.plusDays(1), 0) else ms(today, endH),
            "اليوم بين الساعة $startH والساعة ${endH % 24}")
    }

    // الساعة X
    val hourOnly = Regex("(?:الساعه|بساعه|ساعه)\\s*(\\d{1,2})(?!\\d)").find(t)
    if (hourOnly != null) {
        val h = hourAdjust(hourOnly.groupValues[1].toInt(), t)
        var day = today
        // If that hour today is still in the future, yesterday is used instead. Asking for 15 at
        // 08:00 gives yesterday 15:00 to 16:00.
        if (ms(today, h) > now) day = today.minusDays(1)
        val label = if (day == today) "اليوم الساعة $h" else "مبارح الساعة $h"
        return Triple(ms(day, h), ms(day, h) + 3_600_000, label)
    }

    // specific week of a month - الاسبوع الاول/ثاني/ثالث/رابع من شهر X سنة Y
    if (t.contains(normalizeAssistantText("اسبوع"))) {
        var weekNum: Int? = null
        when {
            t.has("اول اسبوع", "الاسبوع الاول") -> weekNum = 1
            t.has("تاني اسبوع", "ثاني اسبوع", "الاسبوع التاني", "الاسبوع الثاني") -> weekNum = 2
            t.has("تالت اسبوع", "ثالث اسبوع", "الاسبوع التالت", "الاسبوع الثالث") -> weekNum = 3
            t.has("رابع اسبوع", "الاسبوع الرابع") -> weekNum = 4
        }
        if (weekNum != null) {
            // The month comes from the first name found in the map's iteration order, otherwise
            // the current month. The year is the first four-digit run. Week n starts on day 1 +
            // (n−1)·7, so week 4 covers days 22 to 28.
            val month = MONTH_NAMES.entries.firstOrNull { Regex("(?<!\\S)ب?${it.key}(?!\\S)").containsMatchIn(t) }?.value ?: today.monthValue
            val yearMatch = Regex("(\\d{4})").find(t)
            val yr = yearMatch?.groupValues?.get(1)?.toInt() ?: today.year
            val targetMonth = LocalDate.of(yr, month, 1)
            val days = (weekNum - 1) * 7
            val start = targetMonth.plusDays(days.toLong())
            return Triple(ms(start), ms(start.plusDays(7)), "الأسبوع $weekNum من شهر ${MONTH_AR[month]} $yr")
        }

        // already have a specific date context - the week containing it
        if (specificDate != null) {
            // Steps back to the Monday of that week: a Thursday (value 4) goes back 3 days.
            val monday = specificDate.minusDays((specificDate.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
            return Triple(ms(monday), ms(monday.plusDays(7)), "أسبوع ${dateLabelAr(specificDate)}")
        }
    }

    // specific month
    val sorted = MONTH_NAMES.entries.sortedByDescending { it.key.length }
    val monthEntry = sorted.firstOrNull { Regex("(?<!\\S)ب?${it.key}(?!\\S)").containsMatchIn(t) }
    val monthFromName = monthEntry?.value
    val monthMatch = Regex("(?:شهر|بشهر)\\s*(\\d{1,2})(?!\\d)").find(t)
    val monthFromNum = monthMatch?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..12 }
    val targetMonth = monthFromName ?: monthFromNum
    if (specificDate == null && targetMonth != null && (t.contains(normalizeAssistantText("شهر")) || monthFromName != null)) {
        val yearMatch = Regex("(?:سنه|عام)?\\s*(\\d{4})(?!\\d)").find(t)
        val parsedYear = yearMatch?.groupValues?.get(1)?.toIntOrNull()
        val yr = parsedYear ?: today.year
        // Without an explicit year, a month later than the current one is taken from last year.
        // Asking for October in March gives last year's October.
        val finalYr = when {
            parsedYear != null -> yr
            targetMonth > today.monthValue -> yr - 1
            else -> yr
        }
        val start = LocalDate.of(finalYr, targetMonth, 1)
        return Triple(ms(start), ms(start.plusMonths(1)), "شهر ${MONTH_AR[targetMonth]} $finalYr")
    }

    // specific year
    if (specificDate == null) {
        val yearMatch = Regex("(?:سنه|عام)\\s*(\\d{4})(?!\\d)").find(t)
        if (yearMatch != null) {
            val yr = yearMatch.groupValues[1].toInt()
            val start = LocalDate.of(yr, 1, 1)
            return Triple(ms(start), ms(start.plusYears(1)), "سنة $yr")
        }
    }

    return null
}

private fun cleanCustomerName(raw: String): String {
    // Punctuation is trimmed from word edges, and words made only of digits are dropped.
    val words = normalizeAssistantText(raw).split(" ").map { it.trim('/', '-', '.') }.filter { it.isNotBlank() && it.any { ch -> !ch.isDigit() } }
    val kept = mutableListOf<String>()
    for (w in words) {
        // Stopwords before the name are skipped, a stopword after it ends the name, and at most
        // four words are kept.
        if (w in NAME_STOPWORDS) {
            if (kept.isEmpty()) continue
            break
        }
        kept += w
        if (kept.size >= 4) break
    }
    return kept.joinToString(" ")
}

private fun extractCustomerName(t: String): String {
    val patterns = listOf(
        Regex("(?:حساب|الزبون|زبون|العميل|عميل|رصيد)\\s+(.+)$"),
        Regex("^(.+?)\\s+(?:قديش عليه|شو عليه|عليه قديش|قديش دينه|شو دينه|دينه قديش|مديون قديش|قديش مديون|شو حسابه|حسابه قديش)"),
        Regex("(?:شو عليه|قديش عليه)\\s+(.+)$"),
        Regex("(?:قديش|شو|كم)\\s+(?:الي|لي)\\s+عند\\s+(.+)$"),
        Regex("(?:الي|لي)\\s+عند\\s+(.+?)(?:\\s+قديش|\\s+شو|$)"),
        Regex("اخر\\s+(?:تحويل|عمليه|مره)\\s+(.+)$"),
        Regex("(?:كم مره|قديش|كم|مجموع|عدد)\\s+(?:حولت|حول|تحويلات|عمليات)\\s+(.+)$"),
        Regex("(?:تحويلات|عمليات|دين|ديون|معلومات|تفاصيل)\\s+(.+)$"),
    )
    // Order matters: the first pattern whose cleaned capture is non-blank wins, and an empty
    // string means no name was found.
    for (regex in patterns) {
        val cand = regex.find(t)?.groupValues?.get(1)?.let(::cleanCustomerName)
        if (!cand.isNullOrBlank()) return cand
    }
    return ""
}

// Edit-distance checks, fuzzy correction and name matching, transliteration of Latin
// names, fuzzy name ranking, and splitting and filtering of memory text.
/** True if [a] and [b] differ by at most one edit (adjacent transpositions count as one). */
fun withinOneEdit(a: String, b: String): Boolean {
  // Identical strings short-circuit, so empty versus empty is true.
  if (a == b) return true
  val la = a.length; val lb = b.length
  // A length gap of two or more needs at least two insertions, so it is rejected before any
  // character is scanned.
  if (abs(la - lb) > 1) return false
  if (la == lb) {
    // one substitution OR a transposition of two adjacent chars
    val diffs = (0 until la).filter { a[it] != b[it] }
    if (diffs.size == 1) return true
    // Two mismatches count as one edit only when they are adjacent and crossed: "form" and "from"
    // differ at indexes 1 and 2, with o and r swapped, so this returns true.
    if (diffs.size == 2 && diffs[1] == diffs[0] + 1 &&
        a[diffs[0]] == b[diffs[1]] && a[diffs[1]] == b[diffs[0]]) return true
    return false
  }
  // one insertion/deletion
  var i = 0; var j = 0; var used = false
  val s: String; val t: String
  // s is always the shorter string, so the loop only ever skips characters of t, and it skips at
  // most one of them.
  if (la < lb) { s = a; t = b } else { s = b; t = a }
  while (i < s.length && j < t.length) {
    if (s[i] == t[j]) { i++; j++ }
    else { if (used) return false; used = true; j++ }
  }
  // Leftover characters cannot reach this line unmatched: a trailing extra character, as in "abc"
  // against "abcd", just ends the loop with used still false.
  return true
}

/**
 * Replaces each token of [text] with the first fuzzy keyword (4+ chars) within one edit of it.
 *
 * Tokens that contain digits are passed through unchanged.
 * Stop words, known keywords and short tokens are passed through.
 */
fun fuzzyCorrect(text: String): String {
  // never fuzzy-rewrite tokens that contain digits — a 1-edit nudge would change them.
  return text.split(" ").joinToString(" ") { tok ->
    val clean = tok.trim()
    // The checks compare the trimmed token, but every pass-through returns the original token.
    if (clean.length < 3) return@joinToString tok
    if (clean in FUZZY_KEYWORDS) return@joinToString tok
    if (clean in FUZZY_STOPWORDS) return@joinToString tok
    if (clean.any { it.isDigit() }) return@joinToString tok
    // Keywords are tried in list order and the first within one edit wins. Keywords shorter than
    // four characters are never targets.
    val hit = FUZZY_KEYWORDS.firstOrNull { it.length >= 4 && withinOneEdit(clean, it) }
    hit ?: tok
  }
}

/** Transliterates a Latin-script name token into Arabic letters, then normalizes it. */
fun transliterateLatinName(token: String): String {
    // Lowercasing first means both tables only ever see lowercase Latin letters.
    var text = token.lowercase()
    // The digraphs are replaced before the single-letter pass, so "khaled" becomes "خaled" and
    // then "خالد", rather than getting ك plus ه.
    for ((latin, arabic) in listOf(
        "kh" to "خ", "sh" to "ش", "th" to "ث", "dh" to "ذ", "gh" to "غ",
        "ph" to "ف", "ck" to "ك", "ch" to "تش", "dj" to "ج", "ou" to "و",
        "oo" to "و", "ee" to "ي", "ea" to "ي", "ai" to "اي", "ay" to "اي",
        "ei" to "ي",
    )) text = text.replace(latin, arabic)

    val out = StringBuilder()
    // Characters already turned into Arabic by the digraph step fall into the else branch
    // unchanged. The letter e maps to nothing.
    for (char in text) {
        out.append(
            when (char) {
                'a' -> "ا"
                'b', 'p' -> "ب"
                'c', 'k' -> "ك"
                'd' -> "د"
                'e' -> ""
                'f', 'v' -> "ف"
                'g', 'j' -> "ج"
                'h' -> "ه"
                'i', 'y' -> "ي"
                'l' -> "ل"
                'm' -> "م"
                'n' -> "ن"
                'o', 'u', 'w' -> "و"
                'q' -> "ق"
                'r' -> "ر"
                's' -> "س"
                't' -> "ت"
                'x' -> "كس"
                'z' -> "ز"
                else -> char.toString()
            }
        )
    }
    var normalized = out.toString()
    // collapse runs of the same letter
    normalized = normalized.replace(Regex("(.)\\1+"), "$1")
    // A final ه is dropped only when more than three letters remain, so very short names keep it.
    if (normalized.length > 3 && normalized.endsWith("ه")) normalized = normalized.dropLast(1)
    return normalizeAssistantText(normalized)
}

/** Maps a name token to its canonical spelling via the name dictionary, the brain index or transliteration. */
fun canonicalNameToken(token: String): String {
    var t = normalizeAssistantText(token)
    // The article ال is stripped only from tokens longer than four characters, so a short word
    // that starts with those letters keeps them.
    t = if (t.length > 4 && t.startsWith("ال")) t.drop(2) else t
    // Lookups run in a fixed order: the name dictionary, then BrainIndex, then transliteration.
    // The first hit returns.
    NAME_DICTIONARY[t]?.let { return it }
    BrainIndex.nameCanonical(t)?.let { return it }
    if (t.any { it in 'a'..'z' }) {
        // The transliterated form is looked up again in both sources, and the raw transliteration
        // is the fallback.
        val ar = transliterateLatinName(t)
        return NAME_DICTIONARY[ar] ?: BrainIndex.nameCanonical(ar) ?: ar
    }
    return t
}

/**
 * Tokens that canonicalize to blank, such as those from doubled spaces, are dropped.
 */
private fun nameTokens(text: String): List<String> =
    normalizeAssistantText(text).split(" ").map { canonicalNameToken(it) }.filter { it.isNotBlank() }

/**
 * This is a single-row Levenshtein distance, where prev carries the diagonal cell from the
 * previous row. For example, "كتب" against "كاتب" gives 1.
 */
private fun editDistance(a: String, b: String): Int {
    if (a == b) return 0
    val dp = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
        var prev = dp[0]
        dp[0] = i
        for (j in 1..b.length) {
            val old = dp[j]
            val replace = prev + if (a[i - 1] == b[j - 1]) 0 else 1
            val insert = dp[j - 1] + 1
            val delete = old + 1
            dp[j] = minOf(replace, insert, delete)
            prev = old
        }
    }
    return dp[b.length]
}

/** Drops the long vowels ا, و and ي. */
private fun consonantSkeleton(token: String): String =
    token.filterNot { it in "اوي" }

/**
 * The checks run from strongest to weakest, and the first that holds sets the score. For example,
 * محمد against محمود share the skeleton محمد, so they score 0.94 before any prefix check is
 * reached.
 */
private fun tokenMatchScore(queryToken: String, nameToken: String): Double {
    if (queryToken == nameToken) return 1.0
    if (consonantSkeleton(queryToken).length >= 3 &&
        consonantSkeleton(queryToken) == consonantSkeleton(nameToken)
    ) return 0.94
    if (consonantSkeleton(queryToken).length >= 4 &&
        editDistance(consonantSkeleton(queryToken), consonantSkeleton(nameToken)) == 1
    ) return 0.80
    if (queryToken.length >= 3 && nameToken.startsWith(queryToken)) return 0.88
    if (nameToken.length >= 3 && queryToken.startsWith(nameToken)) return 0.85
    if (queryToken.length >= 3 && nameToken.contains(queryToken)) return 0.82
    if (nameToken.length >= 3 && queryToken.contains(nameToken)) return 0.80
    if (queryToken.length >= 3 && nameToken.length >= 3 && editDistance(queryToken, nameToken) == 1) return 0.76
    // A distance of two is tolerated only when both tokens have seven or more characters.
    if (queryToken.length >= 7 && nameToken.length >= 7 && editDistance(queryToken, nameToken) == 2) return 0.62
    return 0.0
}

/** 0..100 fuzzy score of [query] against [name]. Higher is better. */
fun fuzzyNameScore(name: String, query: String): Int {
    val candidateTokens = nameTokens(name)
    val queryTokens = nameTokens(query)
    if (candidateTokens.isEmpty() || queryTokens.isEmpty()) return 0

    val candidateCompact = candidateTokens.joinToString(" ")
    val queryCompact = queryTokens.joinToString(" ")
    // A whole-name match returns a fixed score and skips the per-token scoring.
    when {
        candidateCompact == queryCompact -> return 100
        candidateCompact.contains(queryCompact) -> return 92
        queryCompact.contains(candidateCompact) -> return 88
    }

    // Each query token takes its best score against any candidate token, so the order of the name
    // tokens does not matter.
    val matchScores = queryTokens.map { q -> candidateTokens.maxOf { c -> tokenMatchScore(q, c) } }
    if (matchScores.all { it == 0.0 }) return 0
    val coverage = matchScores.count { it > 0.0 }
    val avg = matchScores.average()
    val bonus = if (coverage == queryTokens.size) 8 else 0
    // Query scores [1.0, 0.76] average 0.88, which gives 73, plus the bonus of 8, for 81. A lone
    // 0.76 gives 63 plus 8 for 71, which is then lifted to 78.
    val score = (avg * 84).toInt().plus(bonus)
    // a single strong token match is lifted to at least 78
    return (if (queryTokens.size == 1 && matchScores[0] >= 0.76) maxOf(score, 78) else score).coerceIn(0, 100)
}

/**
 * Names scoring below 45 are dropped. sortedByDescending is stable, so tied names keep their input
 * order.
 */
fun rankFuzzyNames(names: List<String>, query: String): List<Pair<String, Int>> =
    names.map { it to fuzzyNameScore(it, query) }
        .filter { it.second >= 45 }
        .sortedByDescending { it.second }

fun splitMemoryFacts(text: String): List<String> {
    // The text is split on Latin and Arabic sentence and clause punctuation. Fragments shorter
    // than three characters are discarded, both here and again after the inner splits.
    return Regex("[.!؟?\\n؛;]+").split(text)
        .map { it.trim() }
        .filter { it.length >= 3 }
        .flatMap { chunk ->
            chunk.split("،", ",")
                .flatMap { piece -> piece.split(Regex("(?<=\\S\\s{1,9}\\S{1,40})\\s+و(?=[\\u0600-\\u06FF]\\S*\\s+\\S)")) }
                .map { it.trim() }
                .filter { it.length >= 3 }
        }
}


/**
 * Tokens shorter than three characters and memory stop words are dropped, leaving the content
 * words for relevance matching.
 */
private fun relevanceTokens(text: String): List<String> =
    normalizeAssistantText(text).split(" ")
        .filter { it.length >= 3 && it !in MEMORY_STOPWORDS }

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
    val setVerb = norm.has("غير", "حدد", "بدل", "عدل", "خلي", "حط", "سميني", "سجل", "اكتب", "احفظ", "ثبت", "اعتمد", "صير", "اجعل", "يصير")
    // Currency: a currency keyword settles the message on its own, no setting verb needed.
    if (norm.contains(normalizeAssistantText("العملة")) || norm.contains(normalizeAssistantText("عرض المبالغ"))) {
        return when {
            norm.has("الاثنين", "التنتين", "الثنتين", "مع بعض", "قديمة وجديدة") -> "currency" to "BOTH"
            norm.has("الجديدة", "بالجديد", "جديد") -> "currency" to "NEW"
            norm.has("القديمة", "بالقديم", "قديم") -> "currency" to "OLD"
            else -> null
        }
    }
    // Owner name: needs a setting verb, and the captured name must not itself hold one of the excluded phrases.
    val name = Regex("(?:اسمي|سميني|ناديني)\\s+(?:(?:الى|إلى|هو|ل)\\s+)?(.+)").find(raw.trim())?.groupValues?.get(1)?.trim()?.trim('.', '،', '!', '؟', '?', '"', '«', '»')
    if (name != null && setVerb && name.length in 2..40 && !normalizeAssistantText(name).has("المحل", "المتجر", "الدكان")) return "owner_name" to name
    val store = Regex("اسم (?:المحل|محلي|المتجر|الدكان)\\s+(?:(?:الى|إلى|هو|ل)\\s+)?(.+)").find(raw.trim())?.groupValues?.get(1)?.trim()?.trim('.', '،', '!', '؟', '?', '"', '«', '»')
    if (store != null && setVerb && store.length in 2..60) return "store_name" to store
    val on = norm.has("اظهر", "اظهار", "فعل قسم", "شغل قسم", "رجع قسم")
    val off = norm.has("اخفي", "اخفاء", "خبي", "سكر قسم", "وقف قسم")
    // Without a show/hide word only the theme can be set.
    if (!on && !off) {
        if (norm.has("الوضع الليلي", "الوضع الداكن", "الثيم الغامق")) return "dark" to "true"
        if (norm.has("الوضع النهاري", "الوضع الفاتح", "الثيم الفاتح")) return "dark" to "false"
        return null
    }
    // Hide wins when both a show and a hide word appear.
    val v = if (on && !off) "true" else "false"
    return when {
        norm.has("mtn") -> "section:mtn" to v
        norm.has("سيريتل", "سيرياتيل") -> "section:syriatel" to v
        norm.has("لاحق الدفع", "الفواتير") -> "section:postpaid" to v
        norm.has("مسبق الدفع", "الوحدات") -> "section:prepaid" to v
        norm.has("اخفاء الارباح", "إخفاء الأرباح", "اخفاء الربح") -> "hide_money" to v
        else -> null
    }
}

/** Numbers the user typed across their own turns (not the replies), positive values only. */
fun windowUserNumbers(turns: List<ChatTurn>): List<Double> =
    turns.filter { it.fromUser }.flatMap { turn ->
        val norm = convertArabicNumberWords(normalizeAssistantText(turn.text.toLatinDigits().replace(Regex("(?<=\\p{L})(?=\\d)|(?<=\\d)(?=\\p{L})"), " ")))
        Regex("(\\d+(?:[.,]\\d+)?)").findAll(norm).mapNotNull { it.groupValues[1].replace(',', '.').toDoubleOrNull() }
            .filter { it > 0.0 }.toList()
    }

/** Names mentioned across the given turns, in first-seen order. */
fun windowNames(turns: List<ChatTurn>): List<String> {
    val out = LinkedHashSet<String>()
    turns.forEach { t ->
        Regex("(?:الزبون|زبون|اسمه|اسمها|اسمي)\\s+([\\p{L} ]+)").findAll(t.text).forEach {
            val name = it.groupValues[1].trim().split(" ").takeWhile { w -> w !in setOf("عليه", "عليها", "دين", "كم", "قديش", "رقمه", "رقمها", "حول", "بدو") }.joinToString(" ")
            if (name.length >= 2) out += name
        }
        Regex("(?:أبو|ابو|أم)\\s+\\p{L}{2,}").findAll(t.text).forEach { out += it.value }
    }
    return out.toList()
}

/*
 * Builds ready Arabic replies about the last ten chat turns. answerConversationQuestion picks its
 * numbers (the ones passed in, or those windowUserNumbers finds in the window) and switches on an
 * action string: it can compare, sum, list or calculate with them, list names, summarize, or
 * recall the last exchange. windowTopic tags the window with one keyword group for the summary and
 * recall replies. fmtNum formats every number shown.
 */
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
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // تاريخ محدد أو مدى صريح يُقرأ من النص بعد حذف رقم الهاتف.
    val specificDate = parseSpecificDate(textNoPhone, today)
    // specificDate is passed in so that parseRange can take the already-parsed single date into
    // account; both use the local date derived from now, not the wall clock.
    val explicitRange = parseRange(textNoPhone, today, now, specificDate)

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
    // hasBusinessWord marks any business or money vocabulary. Later it blocks small-talk intents such as
    // greetings, thanks, goodbye, how-are-you and WHY, so a greeting mixed with a money question
    // is not swallowed as chit-chat.
    val hasBusinessWord = t.has("ربح", "بعت", "بيع", "مبيعات", "زبون", "زباين", "ديون", "دين", "رصيد", "حولت", "تحويل", "عمليات", "حساب", "قديش", "مين بيطلبني", "سيريتل", "mtn")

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
        .map { it.trim('/', '-', '.') }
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
    val tgtAmount = context.pendingAmountOld.takeIf { it > 0 } ?: context.lastTransferAmountOld
    val tgtKind = context.pendingKind.ifBlank { context.lastTransferKind }.ifBlank { null }
    // The pending mode is used whenever a pending phone or a positive pending amount exists; a
    // pending name alone still falls back to the last transfer's mode.
    val tgtMode: String = if (context.pendingPhone.isBlank() && context.pendingAmountOld <= 0.0) context.lastTransferMode else context.pendingMode
    // The transfer-edit, repeat and same-to-someone-else branches run only when some prepared or
    // previous transfer exists.
    val hasTgt = tgtPhone.isNotBlank() || tgtAmount > 0.0 || tgtName.isNotBlank()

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
            targetAmt = tgtAmount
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
            targetAmt = tgtAmount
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
        if (context.lastIntent != null && wordCount <= 4 && !hasBusinessWord &&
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
            ) && !hasBusinessWord -> AssistantIntent.HOW_ARE_YOU
            t.has("شكرا", "يسلمو", "يسلم ايديك", "ممنونك", "كتر خيرك", "مشكور") && !hasBusinessWord -> AssistantIntent.THANKS
            t.has(
                "وداعا", "باي", "مع السلامه", "يلا سلام", "بشوفك", "الى اللقاء", "تصبح على خير", "يلا باي"
            ) && !hasBusinessWord -> AssistantIntent.GOODBYE
            t.has(
                "مرحبا", "هلا", "اهلا", "السلام عليكم", "سلام عليكم", "صباح الخير", "مسا الخير",
                "مساء الخير", "اهلين", "يا هلا", "هاي", "سلامات", "مرحبتين", "صباحو", "مساك",
                "يعطيك العافيه", "الله يعافيك", "كيف الحال", "شو الاخبار", "الحمد لله",
                "ان شاء الله", "ما شاء الله", "بسم الله", "اهلا وسهلا", "تمام"
            ) && !hasBusinessWord -> AssistantIntent.GREETING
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
