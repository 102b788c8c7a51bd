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
).mapKeys { normalizeAssistantText(it.key) }

/**
 * Includes spoken spellings such as التنين and التلاتا beside the standard forms, all resolving to
 * java.time DayOfWeek values so a caller can do date arithmetic on the result. Keys are normalized
 * like MONTH_NAMES, so raw user text will not match without the same normalization.
 */
private val WEEKDAY_NAMES = mapOf(
    "الاثنين" to DayOfWeek.MONDAY, "التنين" to DayOfWeek.MONDAY,
    "الثلاثاء" to DayOfWeek.TUESDAY, "التلاتا" to DayOfWeek.TUESDAY,
    "الأربعاء" to DayOfWeek.WEDNESDAY, "الأربعا" to DayOfWeek.WEDNESDAY,
    "الخميس" to DayOfWeek.THURSDAY,
    "الجمعة" to DayOfWeek.FRIDAY,
    "السبت" to DayOfWeek.SATURDAY,
    "الأحد" to DayOfWeek.SUNDAY,
).mapKeys { normalizeAssistantText(it.key) }
/**
 * Runs the opposite direction for output, with exactly one standard, unnormalized name per day. A
 * DayOfWeek found through WEEKDAY_NAMES is therefore shown in this spelling rather than the
 * variant the user typed.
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
