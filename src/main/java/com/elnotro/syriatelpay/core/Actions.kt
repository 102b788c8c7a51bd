/*
 * Turns a spoken or typed command into an AppAction using only substring and regex matching.
 * parseAppAction first derives shared values from the normalized text t: the category, the
 * positive numbers and the operation index. It then tries customer commands and operation commands
 * in a fixed order and returns the first match. It reads raw only where the original spelling of
 * names matters, and anything unmatched yields null.
 */
package com.elnotro.syriatelpay.core

/**
 * تفسير أوامر النص العامية وتحويلها إلى إجراء على التطبيق.
 *
 * التفسير محلي كلياً: مطابقة سلاسل وتعابير نمطية. أي أمر لا يطابق نمطاً
 * معروفاً يرجع null ولا ينفّذ شيئاً. نطاق الأفعال:
 *   - إضافة/حذف زبون وتعديل اسمه أو رقمه
 *   - إضافة/حذف عملية وتعديل سعرها أو رصيدها وتعليم حالتها
 */

/** أداة داخلية: تستخرج "اسم الزبون خالصاً" من كلام عامي. */
private fun actionName(raw: String, vararg strip: String): String {
    // Strip words become a space rather than vanishing, so neighbouring words never merge; blank
    // strip words are skipped, so an empty phone removes nothing.
    var s = raw
    for (word in strip) if (word.isNotBlank()) s = s.replace(word, " ")
    s = s.replace(Regex("[؟?!،,.:؛;]"), " ")
    s = s.replace(Regex("\\s+"), " ").trim()
    // Tokens containing any digit are dropped and at most four words survive, e.g. "اضف زبون احمد
    // علي 5" leaves "احمد علي".
    return s.split(" ")
        .filter { it.isNotBlank() && it.none { ch -> ch.isDigit() } }
        .take(4).joinToString(" ")
}

/**
 * يحاول تفسير أمر صوتي/نصي كإجراء على التطبيق.
 * يرجع null إن لم يُفهم الأمر ضمن النطاق المصرّح به (لا تخمين).
 *
 * raw = النص الخام، t = النص مطبّعاً.
 */
fun parseAppAction(raw: String, t: String, phone: String): AppAction? {
    // تُلتقط كل الأرقام الموجبة في الأمر عدا رقم الهاتف.
    val currency = when {
        // NEW wins when both forms appear; the value becomes the category of price, units and add
        // actions, and is empty when neither is said.
        t.contains("جديده") || t.contains("بالجديد") -> "NEW"
        t.contains("قديمه") || t.contains("بالقديم") -> "OLD"
        else -> ""
    }
    val numbers = run {
        // The phone is cut out first so its digits are never counted as a price or units value.
        val source = if (phone.isNotBlank()) t.replace(phone, " ") else t
        // Lookarounds skip digits touching a slash or hyphen, as in dates like 1/2; "سعر 12,5 رصيد
        // 4500" gives [12.5, 4500.0], and zeros are dropped.
        Regex("""(?<![\d/.-])(\d+(?:[.,]\d+)?)(?![\d/-])""")
            .findAll(source)
            .mapNotNull { it.groupValues[1].replace(',', '.').toDoubleOrNull() }
            .filter { value -> value > 0.0 }
            .toList()
    }
    // Spoken numbers are 1-based: "عمليه رقم 3" gives index 2, "0" is clamped to 0, and with no
    // such phrase the index is 0.
    val opIndex = Regex("""(?:عمليه|عملية|تحويله|تحويلة)\s+(?:رقم\s+)?(\d{1,3})""")
        .find(t)?.groupValues?.get(1)?.toIntOrNull()?.minus(1)?.coerceAtLeast(0) ?: 0

    // ---------- عمليات الزبائن ----------
    if (t.contains("زبون") || t.contains("عميل")) {
        if (Regex("^(اضف|ضيف|زيد|سجل|انشئ|اعمل)\\s").containsMatchIn(t) ||
            t.contains("زبون جديد")) {
            // أمر صريح بإضافة زبون → لا نربطه بعملية حتى لو ذُكر رقم هاتف.
            val named = Regex("(?:اسمه|اسمها|باسم)\\s+(.+?)(?:\\s+رقمه|\\s+رقمها|\\s+09|$)")
                .find(raw)?.groupValues?.get(1)?.trim()
            val n = named ?: actionName(raw, "اضف", "أضف", "ضيف", "زيد", "سجل", "زبون",
                "جديد", "عميل", "اسمه", "رقمه", phone)
            return AppAction("add_customer", n, phone)
        }
        if (Regex("^(احذف|امسح|شيل|الغي)\\s").containsMatchIn(t)) {
            val n = actionName(raw, "احذف", "امسح", "شيل", "الغي", "الزبون", "زبون",
                "العميل", "عميل", phone)
            return AppAction("delete_customer", n, phone)
        }
        if ((t.contains("عدل") || t.contains("غير") || t.contains("بدل")) &&
            t.contains("اسم")) {
            // If this pattern fails, nothing returns here and the command falls through to the
            // operation checks below.
            Regex("(?:اسم\\s+(?:الزبون\\s+)?)(.+?)\\s+(?:الى|إلى|ل)\\s+(.+)$").find(raw)
                ?.let { return AppAction("edit_customer_name", it.groupValues[1].trim(),
                    newValue = it.groupValues[2].trim()) }
        } else if ((t.contains("عدل") || t.contains("غير") || t.contains("بدل")) &&
            t.contains("رقم")) {
            // «عدل رقم الزبون إلى 09...»: يستبدل رقم الزبون القديم بالجديد.
            // لا يُفحص إن كان الأمر تعديل اسم.
            val n = actionName(raw, "عدل", "غير", "بدل", "رقم", "الزبون", "زبون",
                "الى", "إلى", phone)
            // The leftover words identify the customer, and the extracted phone is passed as the
            // new number.
            return AppAction("edit_customer_phone", n, phone)
        }
    }

    // ---------- العمليات: إضافة/تعديل/حذف ----------
    if ((t.contains("عمليه") || t.contains("عملية") || t.contains("تحويله") ||
            t.contains("بالسجل") || t.contains("للسجل") || t.contains("سجل يدوي"))) {
        // The first hit returns, so a leading delete verb outranks any status or edit words later
        // in the command.
        if (Regex("^(احذف|امسح|شيل)\\s").containsMatchIn(t)) {
            return AppAction("delete_operation", opIndex = opIndex)
        }
        // FAILED is tested before SUCCESS, PAID and DEBT, so a command that also mentions another
        // status still becomes FAILED; «غير ناجحة» is FAILED and «غير مدفوعة» is DEBT.
        if ((t.contains("علم") || t.contains("علّم") || t.contains("اعتبر") || t.contains("خلي")) && (t.contains("فاشل") || t.contains("غير ناجح"))) {
            return AppAction("mark_operation", opIndex = opIndex, mark = "FAILED")
        }
        if ((t.contains("علم") || t.contains("اعتبر") || t.contains("خلي")) &&
            (t.contains("ناجح") || t.contains("نجحت"))) {
            return AppAction("mark_operation", opIndex = opIndex, mark = "SUCCESS")
        }
        if ((t.contains("علم") || t.contains("اعتبر") || t.contains("خلي")) &&
            ((t.contains("مدفوع") && !t.contains("غير مدفوع")) || t.contains("مقبوض") || t.contains("اندفعت"))) {
            return AppAction("mark_operation", opIndex = opIndex, mark = "PAID")
        }
        if ((t.contains("علم") || t.contains("اعتبر") || t.contains("خلي")) && (t.contains("دين") || t.contains("غير مدفوع"))) {
            return AppAction("mark_operation", opIndex = opIndex, mark = "DEBT")
        }
        // تصحيح سعر/وحدات عملية موجودة: القيمة الجديدة هي آخر رقم في الأمر.
        if ((t.contains("عدل") || t.contains("غير")) && t.contains("سعر")) {
            // "غير سعر العمليه 2 الى 5000" gives numbers [2.0, 5000.0] and index 1, so the new
            // price is 5000; with no number it is 0.0.
            val newPrice = numbers.lastOrNull() ?: 0.0
            return AppAction("edit_operation_price", amount = newPrice,
                currency = currency, opIndex = opIndex)
        }
        if ((t.contains("عدل") || t.contains("غير")) &&
            (t.contains("رصيد") || t.contains("وحدات"))) {
            val newUnits = numbers.lastOrNull() ?: 0.0
            // The new units value travels in the amount field of the action.
            return AppAction("edit_operation_units", amount = newUnits,
                currency = currency, opIndex = opIndex)
        }
        // إضافة عملية: الاسم بعد «ل/إلى»، والسعر بعد «سعر» أو أول رقم،
        // والرصيد بعد «رصيد/وحدات».
        if (Regex("^(سجل|اضف|ضيف|زيد)\\s").containsMatchIn(t)) {
            // The preposition must start a word, so the lam inside «عملية» is not taken for it.
            val name = Regex("(?<!\\p{L})(?:ل|لـ|الى|إلى)\\s*([^\\d]+?)(?:\\s+سعر|\\s+رصيد|\\s+ب\\d|\\s+\\d|$)")
                .find(raw)?.groupValues?.get(1)?.trim().orEmpty()
                .takeIf { it.split(" ").size <= 4 }.orEmpty()
            val price = Regex("سعر\\s*(\\d+(?:[.,]\\d+)?)").find(t)
                ?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()
            val units = Regex("(?:رصيد|وحدات)\\s*(\\d+(?:[.,]\\d+)?)").find(t)
                ?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()
            // An explicit "سعر N" wins, otherwise the first number: "سجل عمليه لاحمد 5000 رصيد
            // 4500" gives price 5000 and units 4500.
            val resolvedPrice = price ?: numbers.firstOrNull() ?: 0.0
            val resolvedUnits = units ?: 0.0
            return AppAction("add_operation",
                name = name, phone = phone, amount = resolvedPrice, amount2 = resolvedUnits,
                currency = currency,
                // ذكر كلمة «دين» (أو «بالدين/عالدين») في الأمر يعني تسجيل العملية ديناً،
                // لا «الدين» في اسم مثل «نور الدين».
                debt = Regex("(?<!\\p{L})(?:دين|بالدين|عالدين)(?!\\p{L})").containsMatchIn(t)
            )
        }
    }

    return null
}

/** هل الأمر يسأل عن فئات/أسعار الرصيد. */
fun isCategoryQuestion(t: String): Boolean {
    val w = t.split(" ").toSet()
    if (w.contains("فيات") || w.contains("فئات")) return true
    // "فيه" alone is not enough; it needs a price or how-much word beside it.
    if (w.contains("فيه") && w.any { it in setOf("سعر", "سعرها", "كم", "قديش", "اسعار") }) return true
    return t.contains("اسعار الرصيد") || t.contains("سعر الرصيد")
}
