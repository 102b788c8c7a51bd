package com.elnotro.syriatelpay.core

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure, Android-free business logic: phone handling, number formatting, plan searches,
 * USSD response parsing, report periods and import/export.
 */

// Upper bound on the DP table size in priceSearch().
private const val MAX_DP_CELLS = 3_000_000

const val NEW_TO_OLD_FACTOR = 100.0

// ════════════════════════════════════════════════════════════════════════════
// Operator detection (offline, by Syrian mobile prefix)
// ════════════════════════════════════════════════════════════════════════════

fun carrierForPrefix(partial: String): Carrier? {
    var d = partial.toLatinDigits().filter { it.isDigit() }
    if (d.startsWith("00963")) d = "0" + d.drop(5)
    else if (d.startsWith("963") && d.length > 3) d = "0" + d.drop(3)
    if (d.length < 3) return null
    return when (d.substring(0, 3)) {
        "094", "095", "096" -> Carrier.MTN
        "090", "093", "098", "099" -> Carrier.SYRIATEL
        else -> null   // unknown prefix
    }
}

/** True when the number is long enough to read but its prefix isn't a known Syrian
 *  mobile line. */
fun isUnknownPrefix(partial: String): Boolean {
    var d = partial.toLatinDigits().filter { it.isDigit() }
    if (d.startsWith("00963")) d = "0" + d.drop(5)
    else if (d.startsWith("963") && d.length > 3) d = "0" + d.drop(3)
    return d.length >= 3 && carrierForPrefix(partial) == null
}

/** Carrier of a full number, or null when it isn't a valid Syrian mobile number. */
fun carrierForPhone(normalized: String): Carrier? {
    val phone = normalizeSyrianPhone(normalized)
    if (!isValidSyrianPhone(phone)) return null
    return when (phone.substring(0, 3)) {
        "094", "095", "096" -> Carrier.MTN
        "090", "093", "098", "099" -> Carrier.SYRIATEL
        else -> null
    }
}

/**
 * Arabic-Indic digits (٠١٢٣٤٥٦٧٨٩) and Extended Arabic-Indic digits (۰–۹) in → Western 0-9.
 */
fun String.toLatinDigits(): String = buildString(length) {
    for (ch in this@toLatinDigits) when (val c = ch.code) {
        in 0x0660..0x0669 -> append('0' + (c - 0x0660))   // ٠–٩
        in 0x06F0..0x06F9 -> append('0' + (c - 0x06F0))   // ۰–۹
        else -> append(ch)
    }
}

/** Convert spelled-out Arabic number phrases into digits.
 *
 * Numeric digit tokens are preserved (including Arabic-Indic digits already normalized
 * by toLatinDigits()).
 */
fun convertArabicNumberWords(text: String): String {
    val unit = mapOf(
        "صفر" to 0.0,
        "واحد" to 1.0, "واحده" to 1.0, "واحدة" to 1.0,
        "اثنين" to 2.0, "اتنين" to 2.0, "تنين" to 2.0, "اثنان" to 2.0,
        "ثلاثه" to 3.0, "ثلاثة" to 3.0, "تلاته" to 3.0, "ثلاث" to 3.0, "تلات" to 3.0,
        "اربعه" to 4.0, "اربعة" to 4.0, "اربع" to 4.0,
        "خمسه" to 5.0, "خمسة" to 5.0, "خمس" to 5.0,
        "سته" to 6.0, "ستة" to 6.0, "ست" to 6.0,
        "سبعه" to 7.0, "سبعة" to 7.0, "سبع" to 7.0,
        "ثمانيه" to 8.0, "ثمانية" to 8.0, "تمانيه" to 8.0, "ثمان" to 8.0, "تمان" to 8.0,
        "تسعه" to 9.0, "تسعة" to 9.0, "تسع" to 9.0,
        "عشره" to 10.0, "عشرة" to 10.0, "عشر" to 10.0,
        "حدعش" to 11.0, "احدعش" to 11.0, "احد عشر" to 11.0,
        "اطنعش" to 12.0, "اتنعش" to 12.0, "اثنا عشر" to 12.0,
        "تلطعش" to 13.0, "ثلاثه عشر" to 13.0,
        "اربعطعش" to 14.0,
        "خمسطعش" to 15.0, "خمسة عشر" to 15.0,
        "ستطعش" to 16.0,
        "سبعطعش" to 17.0,
        "تمنطعش" to 18.0, "ثمانية عشر" to 18.0,
        "تسعطعش" to 19.0, "تسعة عشر" to 19.0,
        "عشرين" to 20.0,
        "ثلاثين" to 30.0, "تلاتين" to 30.0,
        "اربعين" to 40.0, "أربعين" to 40.0,
        "خمسين" to 50.0,
        "ستين" to 60.0,
        "سبعين" to 70.0,
        "ثمانين" to 80.0, "تمانين" to 80.0,
        "تسعين" to 90.0,
        "ميه" to 100.0, "مية" to 100.0,
        "ميتين" to 200.0,
        "مئه" to 100.0, "مائه" to 100.0, "مئة" to 100.0,
        "مئتين" to 200.0, "مائتين" to 200.0,
        "تلتميه" to 300.0, "ثلاثمئه" to 300.0, "ثلاثمائه" to 300.0,
        "اربعميه" to 400.0, "اربعمئه" to 400.0, "اربعمائه" to 400.0,
        "خمسميه" to 500.0, "خمسمئه" to 500.0, "خمسمائه" to 500.0,
        "ستميه" to 600.0, "ستمئه" to 600.0, "ستمائه" to 600.0,
        "سبعميه" to 700.0, "سبعمئه" to 700.0, "سبعمائه" to 700.0,
        "تمنميه" to 800.0, "ثمانمئه" to 800.0, "ثمانمائه" to 800.0,
        "تسعميه" to 900.0, "تسعمئه" to 900.0, "تسعمائه" to 900.0,
        "الفين" to 2000.0, "ألفين" to 2000.0, "الفان" to 2000.0,
        "مليونين" to 2_000_000.0
    )
    val scale = mapOf(
        "الف" to 1_000.0, "ألف" to 1_000.0, "الاف" to 1_000.0, "آلاف" to 1_000.0, "ألاف" to 1_000.0,
        "مليون" to 1_000_000.0, "ملايين" to 1_000_000.0,
        "مليار" to 1_000_000_000.0, "مليارات" to 1_000_000_000.0
    )
    val normalized = text.toLatinDigits()
    val words = normalized
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
    val out = ArrayList<String>()
    var total = 0.0
    var current = 0.0
    var currentHasValue = false
    var lastUnit = 0.0

    fun flush() {
        if (currentHasValue) {
            val n = total + current
            val asLong = n.toLong()
            out += if (n == asLong.toDouble()) asLong.toString() else plainNum(n)
            total = 0.0; current = 0.0; lastUnit = 0.0; currentHasValue = false
        }
    }

    for (raw in words) {
        val w = if (raw.length > 1 && raw.startsWith("و") && (unit.containsKey(raw.substring(1)) || scale.containsKey(raw.substring(1)))) raw.substring(1) else raw
        val numeric = w.toDoubleOrNull()
        when {
            scale.containsKey(w) -> {
                val multiplier = scale.getValue(w)
                if (current == 0.0) total += multiplier
                else total += current * multiplier
                current = 0.0; lastUnit = 0.0; currentHasValue = true
            }
            unit.containsKey(w) -> {
                lastUnit = unit.getValue(w)
                current += lastUnit
                currentHasValue = true
            }
            // A numeral right after a scale word is added to the running total.
            numeric != null && currentHasValue && current == 0.0 && total > 0.0 -> {
                lastUnit = numeric; current += numeric
            }
            // Decimal and zero-prefixed numerals are kept verbatim.
            numeric != null && (w.contains('.') || (w.length > 1 && w.startsWith("0"))) -> {
                flush(); out += raw
            }
            numeric != null -> {
                flush(); current = numeric; lastUnit = numeric; currentHasValue = true
            }
            w == "و" && currentHasValue -> Unit // skipped while a number is being built
            else -> {
                flush(); out += raw
            }
        }
    }
    flush()
    return out.joinToString(" ")
}

// ════════════════════════════════════════════════════════════════════════════
// MTN scale handling
// ════════════════════════════════════════════════════════════════════════════

private fun isRemovedSyriatelCategoryNear(units: Double, priceUnits: Double): Boolean =
    abs(units - priceUnits) <= priceUnits * 0.02 + 1e-9

/** Categories of about 96 or 0.96 units (±2%), which are left out of plan searches. */
fun isRemovedSyriatelCategory(units: Double, price: Double): Boolean =
    isRemovedSyriatelCategoryNear(units, 96.0) || isRemovedSyriatelCategoryNear(units, 0.96)

/**
 * (price, units) multipliers that bring an old-scale MTN table to the new ×100 scale:
 * ×100 when the smallest positive price is below 100, or the smallest positive units
 * value below 1000; otherwise ×1.
 */
fun mtnScaleFactors(prices: List<Double>, unitsList: List<Double>): Pair<Double, Double> {
    val minPrice = prices.filter { it > 0 }.minOrNull()
    val minUnits = unitsList.filter { it > 0 }.minOrNull()
    val priceFactor = if (minPrice != null && minPrice < 100) 100.0 else 1.0
    val unitsFactor = if (minUnits != null && minUnits < 1000) 100.0 else 1.0
    return priceFactor to unitsFactor
}

/** True when the smallest units value is below 1000, i.e. the table is in the old scale. */
fun mtnTableNeedsScaleFix(unitsList: List<Double>): Boolean =
    unitsList.isNotEmpty() && unitsList.min() < 1000.0

/** Brings MTN category rows to the new scale, repairs buy prices that are off by ×100
 *  against the price, and keeps one row per price. */
fun canonicalMtnCategoryValues(rows: List<MtnCategoryValues>): List<MtnCategoryValues> {
    if (rows.isEmpty()) return rows
    val (priceFactor, unitsFactor) = mtnScaleFactors(rows.map { it.price }, rows.map { it.units })
    val canonical = rows.map { value ->
        val price = value.price * priceFactor
        val units = value.units * unitsFactor
        val buy = when {
            value.buyPrice <= 0.0 -> value.buyPrice
            price > 0 && value.buyPrice < price / 10 -> value.buyPrice * 100
            price > 0 && value.buyPrice > price * 10 -> value.buyPrice / 100
            else -> value.buyPrice
        }
        MtnCategoryValues(price, units, buy)
    }
    // Rows can collide at the same canonical price. Keep the largest units and,
    // for equal units, the higher buy price.
    return canonical.groupBy { it.price }
        .map { (_, group) -> group.maxWith(compareBy<MtnCategoryValues> { it.units }.thenBy { it.buyPrice }) }
        .sortedBy { it.price }
}

/** USSD amount for a recharge: MTN takes units / 100, Syriatel the units as-is. */
fun ussdAmountForCarrier(carrier: Carrier, unitsOld: Double): Double =
    if (carrier == Carrier.MTN) unitsOld / 100.0 else unitsOld

// ════════════════════════════════════════════════════════════════════════════
// Phone normalization
// ════════════════════════════════════════════════════════════════════════════

fun normalizeSyrianPhone(input: String): String {
    var d = input.toLatinDigits().trim().replace(Regex("[\\s\\-()]"), "")
    val local = when {
        d.startsWith("+963") -> d.substring(4)
        d.startsWith("00963") -> d.substring(5)
        d.startsWith("963") && d.length >= 11 -> d.substring(3)
        else -> null
    }
    if (local != null) d = "0" + (if (local.startsWith("0")) local.substring(1) else local)
    // digits only, then ensure leading 0
    val clean = d.filter { it.isDigit() }
    return if (clean.length == 9 && clean.startsWith("9")) "0$clean" else clean
}

fun capPhoneInput(input: String): String {
    val normalized = input.toLatinDigits()
    val digits = normalized.filter { it.isDigit() }
    val trimmed = normalized.trim()
    val hasCountryCode = (trimmed.startsWith("+963") || trimmed.startsWith("00963") ||
        (digits.startsWith("963") && digits.length >= 11))
    return if (hasCountryCode) normalizeSyrianPhone(input).take(10) else digits.take(10)
}

fun isValidSyrianPhone(normalized: String): Boolean =
    normalized.matches(Regex("09\\d{8}"))

// ════════════════════════════════════════════════════════════════════════════
// Arabic-safe number parsing + Western-grouped display formatting
// ════════════════════════════════════════════════════════════════════════════

fun parseNum(v: String?): Double {
    if (v == null) return 0.0
    val d = v.toLatinDigits().trim()
    val r = Regex("-?\\d+(?:\\.\\d+)?").find(d) ?: return 0.0
    val n = r.value.toDoubleOrNull() ?: return 0.0
    return if (n.isInfinite() || n.isNaN()) 0.0 else n
}

/** fmt(): round to 2 decimals, group thousands with a comma, drop trailing .00. */
fun fmt(v: Double): String {
    if (v.isInfinite() || v.isNaN()) return "0"
    val r = (round(v * 100) / 100)
    if (r == 0.0) return "0"
    val neg = r < 0
    val av = if (neg) -r else r
    var ip = floor(av).toLong()
    var dec = round((av - ip) * 100).toInt()
    if (dec == 100) { ip += 1; dec = 0 }
    val s = ip.toString().reversed().chunked(3).joinToString(",").reversed()
    return (if (neg) "-" else "") + s +
        (if (dec == 0) "" else if (dec % 10 == 0) ".${dec / 10}" else ".${dec.toString().padStart(2, '0')}")
}

fun fmt(v: String?): String = fmt(parseNum(v))

/** fmtCompact(): fmt() below 10,000; larger values are shown in thousands or millions
 *  with one decimal. Display-only: the result does not parse back through parseNum(). */
fun fmtCompact(v: Double): String {
    val a = abs(v)
    return when {
        a >= 1_000_000 -> fmt(round(v / 100_000) / 10) + " مليون"
        a >= 10_000    -> fmt(round(v / 100) / 10) + " ألف"
        else           -> fmt(v)
    }
}

/** plainNum(): full-precision, non-grouped, dot-decimal string for machine-read output
 *  (such as the backup JSON); use fmt() for display. */
fun plainNum(v: Double): String {
    if (v.isInfinite() || v.isNaN()) return "0"
    if (v == 0.0) return "0"
    return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
}

/** old-scale → the selected display scale (NEW divides by 100). */
fun moneyFromOld(vOld: Double, scale: CurrencyScale): Double = if (scale == CurrencyScale.NEW) vOld / NEW_TO_OLD_FACTOR else vOld

/** display-scale → old scale, for parsing a money number the user typed/pasted. */
fun moneyToOld(vDisplay: Double, scale: CurrencyScale): Double = if (scale == CurrencyScale.NEW) vDisplay * NEW_TO_OLD_FACTOR else vDisplay

fun currencyLabelAr(scale: CurrencyScale): String = when (scale) {
    CurrencyScale.NEW -> "ل.س جديدة"
    CurrencyScale.BOTH -> "ل.س قديمة / جديدة"
    CurrencyScale.OLD -> "ل.س قديمة"
}

/** A single old-scale money amount for display under the given scale; BOTH shows the
 *  old and the new value together. */
fun fmtMoneyOld(vOld: Double, scale: CurrencyScale, withLabel: Boolean = false): String =
    if (scale == CurrencyScale.BOTH) fmt(vOld) + " قديمة / " + fmt(vOld / NEW_TO_OLD_FACTOR) + " جديدة"
    else fmt(moneyFromOld(vOld, scale)) + if (withLabel) " " + currencyLabelAr(scale) else ""

/** A balance for display under the given scale; BOTH shows the old and the new value. */
fun fmtBalanceOld(vOld: Double, scale: CurrencyScale): String = when (scale) {
    CurrencyScale.NEW ->  fmt(vOld / NEW_TO_OLD_FACTOR)
    CurrencyScale.BOTH -> fmt(vOld) + " قديمة / " + fmt(vOld / NEW_TO_OLD_FACTOR) + " جديدة"
    CurrencyScale.OLD ->  fmt(vOld)
}

/** True when the paid/units ratio is positive but outside 0.5..1.5, a sign of a ×100
 *  entry mistake. Only a warning; nothing is corrected. */
fun isPurchaseCostScaleSuspicious(boughtUnitsOld: Double, paidOld: Double): Boolean {
    val ratio = purchaseCostRatio(boughtUnitsOld, paidOld)
    return ratio > 0 && (ratio < 0.5 || ratio > 1.5)
}

/**
 * Converts a purchase entered in a currency scale (NEW or OLD) into the old scale.
 */
fun purchaseEntryToOld(unitsTyped: Double, paidTyped: Double, entryScale: CurrencyScale): Pair<Double, Double> =
    moneyToOld(unitsTyped, entryScale) to moneyToOld(paidTyped, entryScale)

/** Corrects a ×100 scale mistake in a purchase cost: divides or multiplies the paid
 *  amount by 100 (at most 3 times each) until paid/units is within 0.5..1.5. */
fun normalizePurchaseCost(boughtUnits: Double, paid: Double): Pair<Double, Double> {
    if (boughtUnits <= 0 || paid <= 0) return boughtUnits to paid
    var cost = paid
    repeat(3) { if (cost / boughtUnits > 1.5) cost /= 100.0 }
    repeat(3) { if (cost / boughtUnits < 0.5) cost *= 100.0 }
    return boughtUnits to cost
}

/** Sales, cost and profit per (carrier, units, price) category, largest sales first.
 *  The unit cost comes from the category's buy price when plausible, else from the
 *  carrier's purchase ratio, else equals the price. */
fun categoryProfitBreakdown(
    items: List<List<Any>>,
    purchaseByCarrier: Map<String, Pair<Double, Double>>,
    buyPriceByCategory: Map<Triple<String, Double, Double>, Double> = emptyMap(),
): List<CategoryProfit> {
    data class Acc(var qty: Int = 0)

    val byCategory = LinkedHashMap<Triple<String, Double, Double>, Acc>()
    for (row in items) {
        val carrier = row[0] as String
        val units = row[1] as Double
        val price = row[2] as Double
        val qty = row[3] as Int
        if (qty <= 0 || units <= 0.0) continue
        byCategory.getOrPut(Triple(carrier, units, price)) { Acc() }.qty += qty
    }
    return byCategory.map { (cat, acc) ->
        val (carrier, units, price) = cat
        val qty = acc.qty
        val explicit = buyPriceByCategory[cat]?.takeIf { it > 0 && it <= price * 1.5 }
        val fallback = purchaseByCarrier[carrier]?.let { (bought, paid) ->
            val (normBought, normPaid) = normalizePurchaseCost(bought, paid)
            proportionalCostOld(units, normBought, normPaid)
        }
        val directUnit = explicit ?: fallback ?: price
        val direct = directUnit * qty
        CategoryProfit(carrier, units, price, qty, price * qty, directUnit, direct, price * qty - direct)
    }
        .sortedByDescending { it.salesOld }
}

fun netProfitForSaleOld(saleOld: Double, unitsSold: Double, boughtUnits: Double, paidOld: Double): Double =
    saleOld - proportionalCostOld(unitsSold, boughtUnits, paidOld)

// ════════════════════════════════════════════════════════════════════════════
// Contact permission and contact import
// ════════════════════════════════════════════════════════════════════════════

/** Decides whether to request a permission again or send the user to the app settings:
 *  a denial without a rationale to show means the prompt won't appear again.
 *  [requestedBefore] is not used in the decision. */
fun permissionAction(
    granted: Boolean,
    shouldShowRationale: Boolean,
    requestedBefore: Boolean,
    deniedThisTime: Boolean = false,
): PermissionAction = when {
    granted -> PermissionAction.ALREADY_GRANTED
    deniedThisTime && !shouldShowRationale -> PermissionAction.OPEN_SETTINGS
    else -> PermissionAction.REQUEST_PROMPT
}

/** Returns the first (phone, name) row whose phone is a valid Syrian mobile number,
 *  with the name trimmed to 80 characters, or null when there is none. */
fun parseContactRows(rows: List<Pair<String?, String?>>): ParsedContact? {
    for ((rawTel, rawName) in rows) {
        val tel = normalizeSyrianPhone(rawTel ?: "")
        if (isValidSyrianPhone(tel)) {
            return ParsedContact(((rawName ?: "").trim()).take(80), tel)
        }
    }
    return null
}

/** True for a content URI that points at phone data. */
fun isPhoneDataUri(uri: String): Boolean = uri.contains("/data/") || uri.contains("phone")

// ════════════════════════════════════════════════════════════════════════════
// priceSearch(): fewest categories whose total price reaches at least the target.
// Coin change over prices in tenths (hundredths when any price or the target needs
// them). Returns null when impossible or beyond the size limit.
// ════════════════════════════════════════════════════════════════════════════

fun priceSearch(target: Double, cats: List<Cat>): Plan? {
    if (target.isInfinite() || target.isNaN() || target <= 0) return null

    // Valid, finite categories that are not excluded.
    val usable = cats
        .filter { it.price > 0 && it.units > 0 && it.price.isFinite() && it.units.isFinite() && !isRemovedSyriatelCategory(it.units, it.price) }
    if (usable.isEmpty()) return null

    // Price scale: tenths, or hundredths when needed.
    val factor = if (usable.any { abs(it.price * 10 - round(it.price * 10)) > 1e-9 } ||
                     abs(target * 10 - round(target * 10)) > 1e-9) 100 else 10
    val keyOf = { d: Double -> (round(d * factor)).toInt() }
    val targetKey = (target * factor - 1e-9).let { ceil(it).toInt() }
    if (targetKey <= 0) return null

    val bestByKey = sortedMapOf<Int, Cat>()
    for (c in usable) {
        val k = keyOf(c.price)
        if (k <= 0) continue
        val prev = bestByKey[k]
        if (prev == null || c.units > prev.units) bestByKey[k] = c
    }
    if (bestByKey.isEmpty()) return null
    val prices = bestByKey.keys.toList()
    val minP = prices.first()

    val W = targetKey + minP
    if (W > MAX_DP_CELLS || W <= 0) return null   // too large to search

    val INF = Int.MAX_VALUE / 2
    val dp = IntArray(W) { INF }
    val choice = IntArray(W) { -1 }
    dp[0] = 0
    for (t in 1 until W) {
        var best = INF; var ch = -1
        for (p in prices) {
            if (p > t) break
            val r = dp[t - p]
            if (r != INF && r + 1 < best) { best = r + 1; ch = p }
        }
        dp[t] = best; choice[t] = ch
    }
    var pay: Int? = null
    for (t in targetKey until W) if (dp[t] != INF) { pay = t; break }
    val pp = pay ?: return null

    val counts = sortedMapOf<Int, Int>()
    var rem = pp
    while (rem > 0) {
        val p = choice[rem]
        if (p <= 0) return null
        counts[p] = (counts[p] ?: 0) + 1
        rem -= p
    }
    val items = counts.entries.sortedByDescending { it.key }
        .map { (p, c) ->
            val best = bestByKey.getValue(p)
            PlanItem(units = best.units, price = p / factor.toDouble(), count = c)
        }
    val totalUnits = items.sumOf { it.units * it.count }.let { round(it * 1000) / 1000 }
    val totalPrice = round(pp / factor.toDouble() * 100) / 100
    val total = items.sumOf { it.count }
    return Plan(items, totalUnits, totalPrice, total)
}

// ════════════════════════════════════════════════════════════════════════════
// unitsSearch(): fewest categories (then cheapest) whose units reach at least the
// target, plus the best combination just below the target. Coin change over units.
// ════════════════════════════════════════════════════════════════════════════

fun unitsSearch(target: Double, cats: List<Cat>): UnitsResult {
    val list = cats.filter { it.price > 0 && it.units > 0 && it.price.isFinite() && it.units.isFinite() && !isRemovedSyriatelCategory(it.units, it.price) }
    if (target.isInfinite() || target.isNaN() || target <= 0 || list.isEmpty())
        return UnitsResult(null, null, false, 0.0)

    // Scale units by 1000 only when some category has fractional units.
    val factor = if (list.any { abs(it.units - round(it.units)) > 1e-9 }) 1000 else 1
    val keyOf = { u: Double -> (round(u * factor)).toInt() }

    // best (lowest price) key per unit value
    val bestByKey = sortedMapOf<Int, Cat>()
    for (c in list) {
        val k = keyOf(c.units)
        if (k <= 0) continue
        val prev = bestByKey[k]
        if (prev == null || c.price < prev.price - 1e-9) bestByKey[k] = c
    }
    if (bestByKey.isEmpty()) return UnitsResult(null, null, false, 0.0)
    val vals = bestByKey.keys.toList()
    val minU = vals.first()
    val budget = ceil(target * factor - 1e-9).toLong()
    val cells = minU + budget
    // Too large to search: report the largest supported target instead.
    if (cells > 700_000L) return UnitsResult(null, null, true, floor(600_000.0 / factor))
    val W = cells.toInt()
    val start = budget.toInt()

    val dp = IntArray(W) { -1 }; val cost = DoubleArray(W) { Double.POSITIVE_INFINITY }; val choice = IntArray(W) { -1 }
    dp[0] = 0; cost[0] = 0.0
    for (u in 1 until W) {
        var ch = -1; var best = -1; var bestCost = Double.POSITIVE_INFINITY
        for (v in vals) {
            if (v > u) break
            val r = dp[u - v]
            if (r < 0) continue
            val n = r + 1; val cand = cost[u - v] + bestByKey.getValue(v).price
            if (best < 0 || n < best || (n == best && cand < bestCost - 1e-9)) { ch = v; best = n; bestCost = cand }
        }
        dp[u] = best; cost[u] = bestCost; choice[u] = ch
    }
    var overKey: Int? = null
    run {
        var u = start
        while (u < W && dp[u] < 0) u++
        if (u < W) overKey = u
    }
    var underKey: Int? = null
    for (u in minOf(start - 1, W - 1) downTo 1) if (dp[u] >= 0) { underKey = u; break }

    fun build(pu: Int): Plan? {
        if (pu <= 0 || dp[pu] < 0) return null
        val counts = sortedMapOf<Int, Int>()
        var rem = pu
        while (rem > 0) {
            val u = choice[rem]
            if (u <= 0) return null
            counts[u] = (counts[u] ?: 0) + 1
            rem -= u
        }
        val items = counts.entries.sortedByDescending { it.key }
            .map { (u, c) ->
                val cat = bestByKey.getValue(u)
                PlanItem(units = u / factor.toDouble(), price = cat.price, count = c)
            }
        val totalUnits = round(pu.toDouble() / factor * 1000) / 1000
        val totalPrice = round(cost[pu] * 100) / 100
        return Plan(items, totalUnits, totalPrice, dp[pu])
    }

    return UnitsResult(overKey?.let { build(it) }, underKey?.let { build(it) }, false, 0.0)
}

private fun localDateOf(zone: ZoneId, ms: Long): LocalDate =
    Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

private fun dayStartMs(zone: ZoneId, date: LocalDate): Long =
    date.atStartOfDay(zone).toInstant().toEpochMilli()

/** [start, end) millis of a named period in the system zone; unknown periods cover all time. */
fun periodRange(period: String, now: Long): Pair<Long, Long> {
    val zone = ZoneId.systemDefault()
    val today = localDateOf(zone, now)
    return when (period) {
        "today" -> dayStartMs(zone, today) to dayStartMs(zone, today.plusDays(1))
        "yesterday" -> dayStartMs(zone, today.minusDays(1)) to dayStartMs(zone, today)
        "day_before" -> dayStartMs(zone, today.minusDays(2)) to dayStartMs(zone, today.minusDays(1))
        "week" -> dayStartMs(zone, today.minusDays(6)) to dayStartMs(zone, today.plusDays(1))
        "last_week" -> dayStartMs(zone, today.minusDays(13)) to dayStartMs(zone, today.minusDays(6))
        "last_month" -> {
            val firstDay = today.withDayOfMonth(1)
            dayStartMs(zone, firstDay.minusMonths(1)) to dayStartMs(zone, firstDay)
        }
        "month" -> {
            val firstDay = today.withDayOfMonth(1)
            dayStartMs(zone, firstDay) to dayStartMs(zone, firstDay.plusMonths(1))
        }
        "year" -> {
            val firstDay = today.withDayOfYear(1)
            dayStartMs(zone, firstDay) to dayStartMs(zone, firstDay.plusYears(1))
        }
        else -> Long.MIN_VALUE to Long.MAX_VALUE
    }
}

/** The preceding window of equal length, or null when the period has none. Month-to-date
 *  compares with the same elapsed part of the previous month. */
fun previousPeriodRange(period: String, now: Long): Pair<Long, Long>? {
    val zone = ZoneId.systemDefault()
    val today = localDateOf(zone, now)
    return when (period) {
        "today" -> {
            val start = dayStartMs(zone, today.minusDays(1))
            start to dayStartMs(zone, today)
        }
        "week" -> {
            val start = dayStartMs(zone, today.minusDays(13))
            start to dayStartMs(zone, today.minusDays(6))
        }
        "month" -> {
            val firstDay = today.withDayOfMonth(1)
            val previousStart = dayStartMs(zone, firstDay.minusMonths(1))
            val currentStart = dayStartMs(zone, firstDay)
            // never past the start of the current month
            val equalPeriodEnd = previousStart + (now - currentStart)
            previousStart to min(currentStart, equalPeriodEnd)
        }
        else -> null
    }
}

/** A null ts belongs only to the all-time range. */
fun inRange(ts: Long?, range: Pair<Long, Long>): Boolean =
    if (ts == null) range.first == Long.MIN_VALUE
    else ts >= range.first && ts < range.second

fun opsInRange(list: List<OpLite>, range: Pair<Long, Long>): List<OpLite> =
    list.filter { inRange(it.ts, range) }

/** Number of calendar days a period's average divides over: 1 for today, the day of
 *  the month for month, a fixed 7-day span for one more period, otherwise the days
 *  from the earliest dated op through today (at least 1). */
fun periodDays(period: String, now: Long, earliestDatedTs: Long? = null): Int {
    val zone = ZoneId.systemDefault()
    val today = localDateOf(zone, now)
    return when (period) {
        "today" -> 1
        "month" -> today.dayOfMonth
        "week" -> 7
        else -> if (earliestDatedTs != null) {
            val earliest = localDateOf(zone, earliestDatedTs)
            maxOf((today.toEpochDay() - earliest.toEpochDay() + 1).toInt(), 1)
        } else 1
    }
}

fun growthPercent(current: Double, previous: Double): Int? =
    if (previous <= 0) null else ((current - previous) / previous * 100).let { round(it).toInt() }

fun logDedupeKey(log: ImportedLog): String = logDedupeKey(
    ts = log.ts,
    phone = log.phone,
    priceStr = plainNum(log.price),
    unitsStr = plainNum(log.units),
    time = log.time,
)

/** Key that identifies a log row when de-duplicating an import. */
fun logDedupeKey(
    ts: Long?,
    phone: String,
    priceStr: String,
    unitsStr: String,
    time: String,
): String {
    val normalizedPhone = normalizeSyrianPhone(phone).let { if (isValidSyrianPhone(it)) it else phone.trim() }
    return "${ts ?: ""}|$normalizedPhone|$priceStr|$unitsStr|$time"
}

// ════════════════════════════════════════════════════════════════════════════
// Backup / import. Customer lists, operation-log lists, full backups and raw arrays
// all parse into one sanitized representation; unknown fields are ignored, invalid
// records are skipped and counted, and category entries must be positive and finite.

private fun JSONObject.jsonStringField(vararg names: String): String? {
    for (name in names) {
        if (!has(name) || isNull(name)) continue
        val value = opt(name)
        when (value) {
            is String -> return value
            is Number, is Boolean -> return value.toString()
        }
    }
    return null
}

private fun JSONObject.jsonDoubleField(name: String): Double? {
    if (!has(name) || isNull(name)) return null
    val value = when (val raw = opt(name)) {
        is Number -> raw.toDouble()
        is String -> raw.toLatinDigits().trim().takeIf { it.isNotEmpty() }?.toDoubleOrNull() ?: return null
        else -> return null
    }
    return value.takeIf { it.isFinite() }
}

private fun JSONObject.jsonBooleanField(name: String): Boolean {
    if (!has(name) || isNull(name)) return false
    return when (val raw = opt(name)) {
        is Boolean -> raw
        is Number -> raw.toDouble() != 0.0
        is String -> raw.equals("true", ignoreCase = true) || raw == "1"
        else -> false
    }
}

private fun sanitizeCustomer(obj: JSONObject): ImportedCustomer? {
    val phone = normalizeSyrianPhone(
        obj.jsonStringField("tel", "telephone", "phone", "number", "mobile").orEmpty(),
    )
    val name = (obj.jsonStringField("name", "customer", "customerName") ?: phone)
        .trim()
        .take(80)
    val validPhone = isValidSyrianPhone(phone)
    if (name.isEmpty() || !validPhone) return null
    return ImportedCustomer(name, phone, obj.jsonStringField("note").orEmpty())
}

private fun sanitizeItems(value: JSONArray): String? {
    val clean = JSONArray()
    for (index in 0 until value.length()) {
        val item = value.optJSONObject(index) ?: continue
        val price = item.jsonDoubleField("p") ?: continue
        val units = item.jsonDoubleField("u") ?: continue
        if (price <= 0.0 || units < 0.0) continue
        val rawTotal = item.jsonDoubleField("total")
        var count = round(rawTotal ?: 1.0).toInt()
        if (count == 0 && rawTotal == null) count = 1
        val total = count.coerceAtLeast(0)
        if (total <= 0) continue
        clean.put(JSONObject().apply {
            put("p", plainNum(price))
            put("u", plainNum(units))
            put("total", total)
            if (item.has("sent") && !item.isNull("sent")) {
                put("sent", round(item.jsonDoubleField("sent") ?: 0.0).toInt().coerceIn(0, total))
            }
        })
    }
    return if (clean.length() == 0) null else clean.toString()
}

private fun sanitizeLog(obj: JSONObject): ImportedLog? {
    val price = (obj.jsonDoubleField("p") ?: obj.jsonDoubleField("price")
        ?: obj.jsonDoubleField("amount") ?: obj.jsonDoubleField("total")) ?: return null
    val units = (obj.jsonDoubleField("u") ?: obj.jsonDoubleField("units")
        ?: obj.jsonDoubleField("qty") ?: obj.jsonDoubleField("quantity") ?: 0.0)
    if (price < 0.0 || units < 0.0) return null
    val rawPhone = obj.jsonStringField("tel", "phone", "mobile").orEmpty().trim()
    val cleanPhone = normalizeSyrianPhone(rawPhone)
    val phone = if (isValidSyrianPhone(cleanPhone)) cleanPhone else rawPhone
    val name = obj.jsonStringField("name").orEmpty().trim().ifEmpty { phone }.ifEmpty { "بدون اسم" }
    val itemsJson = obj.optJSONArray("items")?.let { sanitizeItems(it) }
    val ts = obj.jsonDoubleField("ts")
        ?: obj.jsonDoubleField("timestamp")
    return ImportedLog(
        phone = phone,
        name = name,
        units = units,
        price = price,
        debt = obj.jsonBooleanField("debt"),
        note = obj.jsonStringField("note").orEmpty(),
        date = obj.jsonStringField("date").orEmpty(),
        time = obj.jsonStringField("time").orEmpty(),
        failed = obj.jsonBooleanField("failed"),
        targetP = obj.jsonDoubleField("targetP"),
        targetU = obj.jsonDoubleField("targetU"),
        itemsJson = itemsJson,
        ts = ts?.takeIf { it > 0.0 }?.toLong(),
        currencyOld = obj.jsonStringField("cur") == "old",
    )
}

private fun sanitizeCategories(obj: JSONObject): Map<Double, Double> {
    val result = sortedMapOf<Double, Double>()
    val keys = obj.keys()
    while (keys.hasNext()) {
        val priceKey = keys.next()
        val price = priceKey.toLatinDigits().trim().toDoubleOrNull() ?: continue
        val units = when (val raw = obj.opt(priceKey)) {
            is Number -> raw.toDouble()
            is String -> raw.toLatinDigits().trim().toDoubleOrNull()
            else -> null
        } ?: continue
        if (price > 0 && units > 0 && price.isFinite() && units.isFinite()) {
            result[price] = units
        }
    }
    return result
}

fun parseImport(text: String, requestedKind: String): ParsedImport {
    val trimmed = text.trim().trim('\uFEFF').trim()
    if (trimmed.isEmpty()) return ParsedImport("unknown", emptyList(), emptyList(), null, null, 0)

    var skipped = 0
    fun parseCustomers(items: JSONArray?): List<ImportedCustomer> {
        if (items == null) return emptyList()
        val seen = HashSet<String>()
        return buildList {
            for (index in 0 until items.length()) {
                val value = items.optJSONObject(index)?.let { sanitizeCustomer(it) }
                if (value == null || !seen.add(value.tel)) skipped++ else add(value)
            }
        }
    }

    fun parseLogs(items: JSONArray?): List<ImportedLog> {
        if (items == null) return emptyList()
        val seen = HashSet<String>()
        return buildList {
            for (index in 0 until items.length()) {
                val value = items.optJSONObject(index)?.let { sanitizeLog(it) }
                if (value == null || !seen.add(logDedupeKey(value))) skipped++ else add(value)
            }
        }
    }

    return try {
        when {
            trimmed.startsWith("[") -> {
                val items = JSONArray(trimmed)
                if (requestedKind.equals("customers", ignoreCase = true)) {
                    ParsedImport("customers", parseCustomers(items), emptyList(), null, null, skipped)
                } else {
                    ParsedImport("logs", emptyList(), parseLogs(items), null, null, skipped)
                }
            }
            trimmed.startsWith("{") -> {
                val root = JSONObject(trimmed)
                val arrayFallback = root.optJSONArray("data")
                    ?: root.optJSONArray("items")
                    ?: root.optJSONArray("records")
                val hasCustomers = root.optJSONArray("customers") != null
                val hasLogs = root.optJSONArray("logs") != null ||
                    root.optJSONArray("operations") != null ||
                    root.optJSONArray("user_logs") != null
                val categories = root.optJSONObject("categories") ?: root.optJSONObject("v_db")
                if (arrayFallback != null && !hasCustomers && !hasLogs) {
                    if (requestedKind.equals("customers", ignoreCase = true)) {
                        ParsedImport("customers", parseCustomers(arrayFallback), emptyList(), null, null, skipped)
                    } else {
                        ParsedImport("logs", emptyList(), parseLogs(arrayFallback), null, null, skipped)
                    }
                } else if (hasCustomers || hasLogs || categories != null) {
                    ParsedImport(
                        kind = "backup",
                        customers = parseCustomers(root.optJSONArray("customers")),
                        logs = parseLogs(
                            root.optJSONArray("logs")
                                ?: root.optJSONArray("operations")
                                ?: root.optJSONArray("user_logs"),
                        ),
                        categories = categories?.let { sanitizeCategories(it) },
                        theme = root.optString("theme").takeIf { it == "dark" || it == "light" },
                        skipped = skipped,
                        currencyOld = root.optString("currencyScale") == "old" || root.optInt("version", 0) >= 4,
                    )
                } else {
                    ParsedImport("unknown", emptyList(), emptyList(), null, null, skipped)
                }
            }
            else -> ParsedImport("unknown", emptyList(), emptyList(), null, null, skipped)
        }
    } catch (_: Exception) {
        ParsedImport("unknown", emptyList(), emptyList(), null, null, 0)
    }
}

private fun ImportedCustomer.toJsonObject(): JSONObject = JSONObject()
    .put("name", name)
    .put("tel", tel)
    .put("note", note)

private fun ImportedLog.toJsonObject(): JSONObject = JSONObject()
    .put("tel", phone)
    .put("name", name)
    .put("u", if (units == floor(units)) units.toLong() else units)
    .put("p", String.format(Locale.US, "%.2f", price))
    .put("debt", debt)
    .put("note", note)
    .put("date", date)
    .put("time", time)
    .apply {
        if (failed) put("failed", true)
        targetP?.let { put("targetP", it) }
        targetU?.let { put("targetU", it) }
        itemsJson?.let {
            try {
                put("items", JSONArray(it))
            } catch (_: Exception) {
            }
        }
        ts?.let { put("ts", it) }
        put("cur", "old")
    }

fun customersToJson(customers: List<ImportedCustomer>): String =
    JSONArray().apply { customers.forEach { put(it.toJsonObject()) } }.toString(2)

fun logsToJson(logs: List<ImportedLog>): String =
    JSONArray().apply { logs.forEach { put(it.toJsonObject()) } }.toString(2)

fun backupToJson(
    customers: List<ImportedCustomer>,
    logs: List<ImportedLog>,
    categories: Map<Double, Double>,
    theme: String?,
    exportedAt: String = Instant.now()
        .atZone(ZoneId.of("UTC"))
        .format(DateTimeFormatter.ISO_INSTANT),
): String {
    val categoryJson = JSONObject().apply {
        categories.toSortedMap().forEach { (price, units) ->
            if (price > 0 && units > 0) {
                put(plainNum(price), if (units == floor(units)) units.toLong() else units)
            }
        }
    }
    return JSONObject().apply {
        put("app", "syriatelpay")
        put("version", 4)
        put("currencyScale", "old")
        put("exportedAt", exportedAt)
        put("customers", JSONArray().apply { customers.forEach { put(it.toJsonObject()) } })
        put("logs", JSONArray().apply { logs.forEach { put(it.toJsonObject()) } })
        put("categories", categoryJson)
        put("theme", if (theme != "dark") "light" else "dark")
    }.toString(2)
}

// ════════════════════════════════════════════════════════════════════════════
// USSD response → status: any failure keyword wins, then any success keyword,
// otherwise UNKNOWN.
// ════════════════════════════════════════════════════════════════════════════

private val FAILURE_KEYWORDS = listOf(
    "وصل للحد الأدنى", "وصل للحد الادنى", "الحد الأدنى", "الحد الادنى",
    "رصيد غير كاف", "رصيدك غير كاف", "لا يوجد رصيد كاف", "لا يوجد رصيد",
    "غير كافي", "غير كاف", "لا يكفي", "ما بيكفي", "insufficient",
    "minimum", "لم تنجح", "غير ناجحة",
    "غير ناجح", "فشل", "لم تتم",
    "خطأ", "failed", "خاطئ", "مرفوض",
    "رفض", "denied", "wrong", "rejected",
    "غير صحيح", "أمر خاطئ",
    "امر خاطئ", "غير صالح", "انتهت المهلة",
    "عذرا", "error", "invalid", "تجاوز الحد",
    "غير مشترك", "غير مسجل",
    "الرقم غير", "رقمك غير",
    "تعذر", "لا يمكن",
    "غير متاح", "حاول لاحق",
    "حاول مجدد",
)

private val SUCCESS_KEYWORDS = listOf(
    "تم التحويل", "تم تحويل", "تمت العملية", "تمت عملية", "تم بنجاح",
    "تم تسديد", "تم الإرسال", "تم الارسال", "تم الشحن", "تم تعبئة",
    "بنجاح", "نجحت العملية", "تم الدفع", "تمت التعبئة", "successful", "success",
)

private fun normalizeAr(value: String): String = buildString(value.length) {
    for (ch in value.toLatinDigits()) {
        if (ch in '\u064B'..'\u065F' || ch == '\u0670' || ch == '\u0640') continue
        when (ch) {
            'إ', 'أ', 'آ' -> append('ا')
            'ى' -> append('ي')
            'ؤ' -> append('و')
            'ئ' -> append('ي')
            else -> append(ch)
        }
    }
}.lowercase()

fun parseUssdResponse(text: String): UssdStatus {
    if (text.isBlank()) return UssdStatus.UNKNOWN
    val norm = normalizeAr(text)
    for (k in FAILURE_KEYWORDS) if (norm.contains(normalizeAr(k))) return UssdStatus.FAILED
    for (k in SUCCESS_KEYWORDS) if (norm.contains(normalizeAr(k))) return UssdStatus.SUCCESS
    return UssdStatus.UNKNOWN
}

// ════════════════════════════════════════════════════════════════════════════
// Balance responses: extract the remaining balance from a USSD reply.
// ════════════════════════════════════════════════════════════════════════════

/** Parses a balance number; a decimal value below 100 is taken as new-scale and
 *  converted to old (×100). */
private fun parseBal(s: String): Double? {
    val t = s.trim()
    val pattern = Regex("\\d{1,3}(,\\d{3})+(\\.\\d+)?")
    val cleaned = when {
        pattern.matches(t) -> t.replace(",", "")
        t.contains(',') && !t.contains('.') -> t.replace(',', '.')
        else -> t.replace(",", "")
    }
    val n = cleaned.toDoubleOrNull() ?: return null
    return if (cleaned.contains('.') && n < 100.0) n * NEW_TO_OLD_FACTOR else n
} // 25.57 displayed new = 2557 old; 4007 stays 4007
private fun firstNumIn(re: Regex, s: String): Double? {
    val m = re.find(s) ?: return null
    return parseBal(m.value)
}

/** The number following the first balance marker found, or null when none parses. */
fun extractBalance(text: String): Double? {
    if (text.isBlank()) return null
    val t = text.toLatinDigits().replace('٫', '.').replace("\u066C", "")
    val num = Regex("\\d[\\d,]*(?:\\.\\d+)?")
    val markers = listOf(
        "باقي في حسابك", "باقي بحسابك", "الباقي في حسابك", "باقي في الحساب",
        "المتبقي في حسابك", "رصيدك الحالي", "الرصيد المتبقي", "رصيد متبقي",
        "المتبقي لديك", "رصيدك المتبقي", "الباقي لديك", "باقي لديك", "رصيدك الجديد",
        "رصيدك هو", "رصيدك", "الرصيد",
        "remaining balance", "current balance", "your balance",
        "balance is", "balance:", "balance", "remaining", "المتبقي",
    )
    val lower = t.lowercase()
    for (marker in markers) {
        val idx = lower.indexOf(marker)
        if (idx < 0) continue
        val after = t.substring(idx + marker.length).take(60)
        firstNumIn(num, after)?.let { return it }
    }
    // Fallback: the last number within the 30 characters before the marker.
    val markerIdx = t.indexOf("ل.س")
    if (markerIdx > 0) {
        num.findAll(t.substring(0, markerIdx).takeLast(30)).lastOrNull()?.value?.let { return parseBal(it) }
    }
    return null
}

fun parseBalanceResponse(text: String): UssdStatus {
    if (text.isBlank()) return UssdStatus.UNKNOWN
    if (extractBalance(text) != null) return UssdStatus.SUCCESS
    val norm = normalizeAr(text)
    for (k in FAILURE_KEYWORDS) if (norm.contains(normalizeAr(k))) return UssdStatus.FAILED
    return UssdStatus.UNKNOWN
}

/** Like extractBalance(), but only when the reply contains a remaining-balance phrase. */
fun extractRemainingBalance(text: String): Double? {
    if (text.isBlank()) return null
    val lower = text.toLatinDigits().lowercase()
    val hasMarker = listOf(
        "باقي في حسابك", "باقي بحسابك", "الباقي في حسابك", "باقي في الحساب",
        "المتبقي في حسابك", "الرصيد المتبقي", "رصيد متبقي", "المتبقي لديك",
        "رصيدك الحالي", "الباقي لديك", "باقي لديك", "رصيدك المتبقي",
        "رصيدك الجديد", "remaining balance", "current balance", "your balance",
    ).any { lower.contains(it) }
    return if (hasMarker) extractBalance(text) else null
}

/** Epoch millis of a log row: a positive [ts] wins; otherwise the date and time text is
 *  parsed in the system zone. Returns null for an unparseable date or an invalid time. */
fun parseLogTs(date: String, time: String, ts: Long?): Long? {
    if (ts != null && ts > 0L) return ts
    val zone = ZoneId.systemDefault()
    val dTok = date.toLatinDigits().trim()
    val dm = Regex("(\\d{1,4})[/\\-.](\\d{1,2})[/\\-.](\\d{1,4})").find(dTok) ?: return null
    var d = dm.groupValues[1].toInt()
    var mo = dm.groupValues[2].toInt()
    var y = dm.groupValues[3].toInt()
    if (d > 31) { val tmp = d; d = y; y = tmp }                       // y/m/d form
    else if (y < 100) y += 2000
    if (mo > 12 && d in 1..12) { val tmp = mo; mo = d; d = tmp }      // month and day swapped
    val localDate = try {
        LocalDate.of(y, mo, d)
    } catch (_: Exception) {
        return null          // impossible date
    }
    val tTok = time.toLatinDigits().trim()
    val tm = Regex("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?").find(tTok)
    var hh: Int
    val mm: Int
    val ss: Int
    if (tm != null) {
        hh = tm.groupValues[1].toInt()
        mm = tm.groupValues[2].toInt()
        ss = tm.groupValues[3].toIntOrNull() ?: 0
        val up = tTok.uppercase()
        val pm = tTok.contains('م') || up.contains("PM")
        val am = tTok.contains('ص') || up.contains("AM")
        if (pm && hh < 12) hh += 12
        if (am && hh == 12) hh = 0
        if (hh > 23 || mm > 59 || ss > 59) return null
    } else {
        if (tTok.any { it.isDigit() }) return null
        hh = 0; mm = 0; ss = 0
    }
    return LocalDateTime.of(localDate, LocalTime.of(hh, mm, ss))
        .atZone(zone).toInstant().toEpochMilli()
}

// ════════════════════════════════════════════════════════════════════════════
// Operation log analytics
// ════════════════════════════════════════════════════════════════════════════

/** Failed operations are counted in their own bucket and excluded from the other totals. */
fun summarize(list: List<OpLite>): Summary {
    var count = 0; var units = 0.0; var total = 0.0; var debt = 0.0; var paid = 0.0
    var debtCount = 0; var paidCount = 0; var failedCount = 0; var failedTotal = 0.0; var failedUnits = 0.0
    for (op in list) {
        if (op.failed) { failedCount++; failedTotal += op.price; failedUnits += op.units; continue }
        count++; total += op.price; units += op.units
        if (op.debt) { debt += op.price; debtCount++ } else { paid += op.price; paidCount++ }
    }
    return Summary(count, total, units, debt, paid, debtCount, paidCount, failedCount, failedTotal, failedUnits,
        if (count > 0) total / count else 0.0)
}

// ════════════════════════════════════════════════════════════════════════════
// USSD templates and cost helpers
// ════════════════════════════════════════════════════════════════════════════

/** Fills a USSD template's placeholders with the password, distributor, code, number
 *  and amount. */
fun renderTemplate(template: String, pass: String, dist: String, code: String, num: String, amount: Double): String =
    template.replace("{pass}", pass)
        .replace("{dist}", dist)
        .replace("{code}", code)
        .replace("{num}", num)
        .replace("{amount}", plainNum(amount))
        .replace("\$\$\$\$\$", pass)
        .replace("&&&&&", dist)

fun operationInquiryCode(carrier: Carrier, dist: String, pass: String, opNumber: Int): String = when (carrier) {
    Carrier.MTN -> "*155*3#"
    Carrier.SYRIATEL -> if (opNumber > 0) "*150*6*$dist*$pass*$opNumber#" else "*150*6*$dist*$pass#"
}

fun netProfitOld(salesOld: Double, costOld: Double): Double = salesOld - costOld

/** Cost of the sold units at the purchase's paid/units ratio; 0 when any input isn't positive. */
fun proportionalCostOld(unitsSold: Double, boughtUnits: Double, paidOld: Double): Double =
    if (boughtUnits <= 0.0 || paidOld <= 0.0 || unitsSold <= 0.0) 0.0 else unitsSold * (paidOld / boughtUnits)

fun purchaseCostRatio(boughtUnitsOld: Double, paidOld: Double): Double =
    if (boughtUnitsOld <= 0.0) 0.0 else paidOld / boughtUnitsOld

fun syriatelLegacyToOld(vNew: Double): Double = vNew * NEW_TO_OLD_FACTOR
