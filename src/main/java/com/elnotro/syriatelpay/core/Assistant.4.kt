/*
 * Turns a normalized Arabic query into a time window and pulls a customer name out of it.
 * parseRange tries its patterns in a fixed order: last hour, hour span, single hour, week, month,
 * then year. The first one that matches returns a start and an exclusive end in epoch milliseconds
 * plus an Arabic label; if none match it returns null. extractCustomerName runs its regexes in
 * order, passes each capture through cleanCustomerName, and returns the first non-blank result.
 */
package com.elnotro.syriatelpay.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId

// ───── Date parsing ───────

private fun parseRange(t: String, today: LocalDate, now: Long, specificDate: LocalDate?): Triple<Long, Long, String>? {
    val zone = ZoneId.systemDefault()
    // Converts a local date and a whole hour to epoch milliseconds in the device's default zone,
    // so every bound follows the system time zone.
    fun ms(local: LocalDate, hour: Int = 0): Long =
        local.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()

    // آخر 60 دقيقة
    if (has(t, "اخر ساعه", "باخر ساعه", "من ساعه لهلق", "الساعه الماضيه", "الساعه اللي راحت", "اخر 60 دقيقه")) {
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
            has(t, "اول اسبوع", "الاسبوع الاول") -> weekNum = 1
            has(t, "تاني اسبوع", "ثاني اسبوع", "الاسبوع التاني", "الاسبوع الثاني") -> weekNum = 2
            has(t, "تالت اسبوع", "ثالث اسبوع", "الاسبوع التالت", "الاسبوع الثالث") -> weekNum = 3
            has(t, "رابع اسبوع", "الاسبوع الرابع") -> weekNum = 4
        }
        if (weekNum != null) {
            // The month comes from the first name found in the map's iteration order, otherwise
            // the current month. The year is the first four-digit run. Week n starts on day 1 +
            // (n−1)·7, so week 4 covers days 22 to 28.
            val month = MONTH_NAMES.entries.firstOrNull { it.key in t }?.value ?: today.monthValue
            val yearMatch = Regex("(\\d{4})").find(t)
            val yr = yearMatch?.groupValues?.get(1)?.toInt() ?: today.year
            val targetMonth = LocalDate.of(yr, month, 1)
            val days = (weekNum - 1) * 7
            val start = targetMonth.plusDays(days.toLong())
            val start0 = ms(start)
            val end0 = ms(start.plusDays(7))
            return Triple(start0, end0, "الأسبوع $weekNum من شهر ${MONTH_AR[month]} $yr")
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
    val monthEntry = sorted.firstOrNull { it.key in t }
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
        val s = ms(start)
        val e = ms(start.plusMonths(1))
        return Triple(s, e, "شهر ${MONTH_AR[targetMonth]} $finalYr")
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
