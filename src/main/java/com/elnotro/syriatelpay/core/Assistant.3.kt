/*
 * Turns free Arabic or Latin text into a past calendar date and an Arabic date label.
 * normalizeAssistantText folds spelling variants first, and every lookup key and phrase is
 * compared in that folded form. parseSpecificDate tries fixed patterns in priority order, from
 * full numeric dates down to month names, weekdays and day-of-month hints. The first pattern that
 * gives a valid date wins. Guessed dates with no year are pushed back so they do not land after
 * today.
 */
package com.elnotro.syriatelpay.core

import java.time.DayOfWeek
import java.time.LocalDate

// --- خرائط أسماء الأشهر وأيام الأسبوع ---
private val MONTH_NAMES: Map<String, Int> = mapOf(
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
)
/**
 * Keys are spelling variants to be found in folded text, so some keys are passed through
 * normalizeAssistantText so they match after folding.
 */
private val WEEKDAY_NAMES: Map<String, DayOfWeek> = mapOf(
    "الاثنين" to DayOfWeek.MONDAY, "الاتنين" to DayOfWeek.MONDAY, normalizeAssistantText("الإثنين") to DayOfWeek.MONDAY,
    "الثلاثاء" to DayOfWeek.TUESDAY, "تلاتاء" to DayOfWeek.TUESDAY, normalizeAssistantText("ثلاثا") to DayOfWeek.TUESDAY,
    "الاربعاء" to DayOfWeek.WEDNESDAY, normalizeAssistantText("اربعا") to DayOfWeek.WEDNESDAY,
    "الخميس" to DayOfWeek.THURSDAY, "الخميص" to DayOfWeek.THURSDAY,
    "الجمعة" to DayOfWeek.FRIDAY, "الجمعه" to DayOfWeek.FRIDAY,
    "السبت" to DayOfWeek.SATURDAY,
    "الاحد" to DayOfWeek.SUNDAY,
)
/**
 * Display names keep their hamza because they are output, never matched.
 */
private val WEEKDAY_AR: Map<DayOfWeek, String> = mapOf(
    DayOfWeek.MONDAY to "الإثنين", DayOfWeek.TUESDAY to "الثلاثاء", DayOfWeek.WEDNESDAY to "الأربعاء",
    DayOfWeek.THURSDAY to "الخميس", DayOfWeek.FRIDAY to "الجمعة", DayOfWeek.SATURDAY to "السبت",
    DayOfWeek.SUNDAY to "الأحد",
)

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
