/*
 * Turns subscription-server JSON into config, subscription state and category lists, and decides
 * from that state whether a transfer may run. parseSubStatus produces a SubState that transferGate
 * checks in order: status, then expiry, then a grace window, then the remaining trial count.
 * countExecutedTransfer uses the same gate, so a trial use is charged only when the transfer was
 * allowed as a trial. Other helpers derive a stable device code, throttle syncs, map error codes
 * to Arabic text, and build a WhatsApp chat link. Server categories are parsed and then merged
 * into the local list, keeping the user's own buy prices.
 */
package com.elnotro.syriatelpay.core

import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

private const val DEVICE_CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

fun deviceCodeFromAndroidId(androidId: String): String {
    // Trimming and lowercasing first means IDs that differ only in case or surrounding spaces give
    // the same code.
    val clean = androidId.trim().lowercase(Locale.ROOT)
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("hawwelha-device-v1:$clean".toByteArray(Charsets.UTF_8))
    // The low 5 bits of each of the first 8 digest bytes index the 32-letter alphabet.
    val chars = (0 until 8).map { index ->
        DEVICE_CODE_ALPHABET[digest[index].toInt() and 0x1F]
    }.joinToString("")
    // Example: chars "ABCD2345" becomes "HW-ABCD-2345".
    return "HW-${chars.substring(0, 4)}-${chars.substring(4, 8)}"
}

fun isUsableAndroidId(androidId: String?): Boolean {
    // A null ID becomes an empty string here, so it fails the isNotEmpty check below.
    val clean = androidId?.trim()?.lowercase(Locale.ROOT).orEmpty()
    // "9774d56d682e549c" is a placeholder ID shared by many devices, so it can't identify one.
    return clean.isNotEmpty() &&
        clean != "9774d56d682e549c" &&
        clean != "unknown"
}

fun parseServerConfig(json: JSONObject): ServerConfig? {
    // A reply with "ok": false yields null, while a reply with no "ok" key counts as success.
    if (json.has("ok") && !json.optBoolean("ok", true)) return null
    // Bad numbers fall back: a trialLimit of 0 or less becomes 5, a negative graceDays becomes 7,
    // and a negative categoriesVersion becomes 0. Text fields take the first usable alias.
    return ServerConfig(
        trialLimit = json.optInt("trialLimit", 5).takeIf { it > 0 } ?: 5,
        graceDays = json.optInt("graceDays", 7).takeIf { it >= 0 } ?: 7,
        priceText = optText(json, "priceText", "price"),
        durationText = optText(json, "durationText", "duration"),
        contactText = optText(json, "contactText", "contact"),
        whatsappNumber = optText(json, "whatsappNumber", "whatsapp", "ownerWhatsapp"),
        categoriesVersion = json.optInt("categoriesVersion", 0).coerceAtLeast(0)
    )
}

/**
 * Returns epoch milliseconds, or null when no expiry applies, which includes "lifetime".
 * transferGate treats a null expiry on an ACTIVE state as never expiring.
 */
fun parseExpiryMs(raw: Any?): Long? {
    if (raw == null || raw == JSONObject.NULL) return null
    when (raw) {
        is Number -> {
            val value = raw.toLong()
            if (value <= 0) return null
            // Values below this threshold are treated as epoch seconds.
            return if (value < 100_000_000_000L) value * 1000L else value
        }
        is String -> {
            val text = raw.trim()
            if (text.isEmpty() || text.equals("null", ignoreCase = true)) return null
            if (text.equals("lifetime", ignoreCase = true) || text == "مدى الحياة") return null
            // Numeric strings reuse the Number branch, so "1700000000" is also read as seconds.
            text.toLongOrNull()?.let { return parseExpiryMs(it) }
            try { return Instant.parse(text).toEpochMilli() } catch (_: Exception) {}
            try { return OffsetDateTime.parse(text).toInstant().toEpochMilli() } catch (_: Exception) {}
            // Only the first 10 characters are read, as a date at local midnight in the device's
            // time zone.
            try { return LocalDate.parse(text.take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() } catch (_: Exception) {}
            return null
        }
        else -> return null
    }
}

fun parseSubStatus(
    json: JSONObject,
    nowMs: Long,
    localTrialUsed: Int = 0,
    fallbackTrialLimit: Int = 5
): SubState? {
    // nowMs is stored as lastCheckedMs, which later sets the grace baseline.
    if (json.has("ok") && !json.optBoolean("ok", true)) return null
    val status = when (json.optString("status").trim().lowercase(Locale.ROOT)) {
        "active", "paid", "subscribed" -> SubStatus.ACTIVE
        "expired" -> SubStatus.EXPIRED
        "trial", "free" -> SubStatus.TRIAL
        "disabled", "suspended", "blocked" -> SubStatus.DISABLED
        else -> SubStatus.UNKNOWN
    }
    // A positive server limit wins, then a positive caller fallback, then 5.
    val trialLimit = json.optInt("trialLimit", 0).takeIf { it > 0 }
        ?: fallbackTrialLimit.takeIf { it > 0 }
        ?: 5
    val serverTrialUsed = json.optInt("trialUsed", 0).coerceAtLeast(0)
    // When the "expiresAt" key is present, even with a null value, "expiry" is never read.
    val expiresRaw = if (json.has("expiresAt")) json.opt("expiresAt") else json.opt("expiry")
    return SubState(
        status = status,
        trialUsed = maxOf(localTrialUsed, serverTrialUsed),
        trialLimit = trialLimit,
        expiresAtMs = parseExpiryMs(expiresRaw),
        plan = optText(json, "plan", "planName"),
        lastCheckedMs = nowMs,
        registered = true
    )
}

/**
 * Never negative: a limit of 5 with 7 used gives 0.
 */
fun remainingTrial(state: SubState): Int = (state.trialLimit - state.trialUsed).coerceAtLeast(0)

fun graceDeadlineMs(state: SubState, graceDays: Int): Long {
    // Grace runs from whichever is later, the expiry or the last check. Example: expiry on day 10,
    // last check on day 12 and graceDays 7 give a deadline of day 19.
    val baseline = maxOf(state.expiresAtMs ?: 0L, state.lastCheckedMs)
    return baseline + graceDays.coerceAtLeast(0).toLong() * 24L * 60L * 60L * 1000L
}

fun transferGate(state: SubState, graceDays: Int, nowMs: Long): GateDecision {
    val remaining = remainingTrial(state)
    return when (state.status) {
        SubStatus.DISABLED -> GateDecision(false, GateReason.DISABLED, remaining)
        SubStatus.ACTIVE -> {
            val expiry = state.expiresAtMs
            when {
                expiry == null -> GateDecision(true, GateReason.ACTIVE, remaining)
                nowMs <= expiry -> GateDecision(true, GateReason.ACTIVE, remaining)
                // Reached only when an expiry is known and has passed.
                nowMs <= graceDeadlineMs(state, graceDays) -> GateDecision(true, GateReason.ACTIVE_GRACE, remaining)
                else -> GateDecision(false, GateReason.EXPIRED, remaining)
            }
        }
        SubStatus.EXPIRED -> GateDecision(false, GateReason.EXPIRED, remaining)
        // UNKNOWN is handled like TRIAL, so an unrecognised status still gets the trial allowance.
        SubStatus.TRIAL, SubStatus.UNKNOWN -> {
            if (remaining > 0) GateDecision(true, GateReason.TRIAL, remaining)
            else GateDecision(false, GateReason.TRIAL_EXHAUSTED, 0)
        }
    }
}

fun countExecutedTransfer(state: SubState, graceDays: Int, nowMs: Long): SubState {
    val decision = transferGate(state, graceDays, nowMs)
    // Transfers allowed as ACTIVE or in grace use no trial, and a blocked transfer returns the
    // state unchanged.
    return if (decision.allowed && decision.reason == GateReason.TRIAL) {
        state.copy(trialUsed = state.trialUsed + 1)
    } else state
}

fun shouldSync(lastSyncMs: Long, nowMs: Long, throttleMs: Long = 6L * 60L * 60L * 1000L): Boolean {
    // A clock that moved backwards also forces a sync.
    return lastSyncMs <= 0L || nowMs - lastSyncMs >= throttleMs || nowMs < lastSyncMs
}

fun subscriptionErrorAr(error: String?, messageAr: String?): String {
    val serverMsg = messageAr?.trim()
    // A non-blank server message always takes precedence. Codes that are unmatched or null get the
    // generic retry text.
    if (!serverMsg.isNullOrEmpty()) return serverMsg
    return when (error?.trim()?.lowercase(Locale.ROOT)) {
        "invalid_code", "not_found", "invalid", "code_invalid" ->
            "كود التفعيل غير صحيح. تأكد من الكود وحاول مرة أخرى."
        "code_used", "already_used", "used" ->
            "هذا الكود مستخدم من قبل ولا يمكن استخدامه مرة أخرى."
        "expired", "code_expired", "subscription_expired" ->
            "انتهت صلاحية الاشتراك أو الكود. تواصل مع المالك للتجديد."
        "mismatch", "device_mismatch", "phone_mismatch", "bound_to_other" ->
            "هذا الكود مرتبط بجهاز أو رقم آخر. أرسل رمز جهازك للمالك للحصول على كود خاص بك."
        "disabled", "suspended", "blocked" ->
            "هذا الاشتراك موقوف. تواصل مع المالك عبر واتساب."
        "rate_limited", "too_many" ->
            "محاولات كثيرة. انتظر قليلاً ثم حاول مرة أخرى."
        "offline", "no_internet", "network" ->
            "لا يوجد اتصال بالإنترنت. تحقق من الاتصال وحاول مرة أخرى."
        else -> "تعذّر إتمام الطلب. حاول مرة أخرى، وإذا استمرت المشكلة تواصل مع المالك."
    }
}

fun normalizeActivationCode(raw: String): String {
    // Removes all whitespace, including inner spaces, so " ab 12 cd " becomes "AB12CD".
    return raw.trim().uppercase(Locale.ROOT).replace(Regex("[\\s]+"), "")
}

fun whatsappLink(number: String, message: String): String? {
    // Only digits are kept, so a plus sign and spaces are dropped. Fewer than 9 digits gives null.
    val clean = number.filter { it.isDigit() }
    if (clean.length < 9) return null
    // Form encoding turns spaces into "+", so each one is swapped for %20 in the query string.
    val encoded = URLEncoder.encode(message, "UTF-8").replace("+", "%20")
    return "https://wa.me/$clean?text=$encoded"
}

fun ownerWhatsappMessage(deviceCode: String): String {
    // The device code goes on its own line after the greeting.
    return "مرحباً، أريد تفعيل اشتراك تطبيق «حوّلها».\n" +
        "رمز الجهاز: $deviceCode"
}

fun parseServerCategories(json: JSONObject): ServerCategories? {
    if (json.has("ok") && !json.optBoolean("ok", true)) return null
    // A missing "categories" array gives null, but an empty array gives an empty list.
    val arr = json.optJSONArray("categories") ?: return null
    val list = mutableListOf<ServerCategory>()
    for (index in 0 until arr.length()) {
        val item = arr.optJSONObject(index) ?: continue
        // Carrier aliases are folded into two canonical names. Items with any other carrier are
        // skipped.
        val carrier = when (item.optString("carrier").trim().uppercase(Locale.ROOT)) {
            "MTN" -> "MTN"
            "SYR", "SYRIATEL", "SYRIATEL_UNITS" -> "SYRIATEL"
            else -> continue
        }
        val kind = item.optString("kind", "UNITS").trim().uppercase(Locale.ROOT).ifBlank { "UNITS" }
        // "priceOld" and "unitsOld" are preferred over "price" and "units".
        val priceOld = if (item.has("priceOld")) item.optDouble("priceOld") else item.optDouble("price")
        val unitsOld = if (item.has("unitsOld")) item.optDouble("unitsOld") else item.optDouble("units")
        if (priceOld.isNaN() || unitsOld.isNaN() || priceOld <= 0.0 || unitsOld <= 0.0) continue
        // Syriatel entries that isRemovedSyriatelCategory flags are dropped.
        if (carrier == "SYRIATEL" && isRemovedSyriatelCategory(unitsOld, priceOld)) continue
        list.add(ServerCategory(carrier, kind, priceOld, unitsOld))
    }
    return ServerCategories(
        version = json.optInt("version", json.optInt("categoriesVersion", 0)).coerceAtLeast(0),
        categories = list
    )
}

fun mergeServerCategories(local: List<LocalCategory>, server: List<ServerCategory>): List<LocalCategory> {
    // Only UNITS-kind server categories take part in the merge.
    val serverUnits = server.filter { it.kind == "UNITS" }
    val byCarrierKind = serverUnits.groupBy { it.carrier to it.kind }.filterValues { it.isNotEmpty() }
    // With no server UNITS categories, the local list is returned as is.
    if (byCarrierKind.isEmpty()) return local
    // Server groups replace the matching local groups; other local categories are kept.
    val merged = local.filterNot { byCarrierKind.containsKey(it.carrier to it.kind) }.toMutableList()
    for ((key, cats) in byCarrierKind) {
        val carrier = key.first
        val kind = key.second
        val existing = local.filter { it.carrier == carrier && it.kind == kind }
        val seenOld = linkedSetOf<Double>()
        for (sc in cats.sortedBy { it.priceOld }) {
            // Within a group, only the first server category with a given priceOld is kept.
            // sortedBy is stable, so among equal prices the first in server order wins.
            if (!seenOld.add(sc.priceOld)) continue
            // Keep the user's buy price from a matching local category, by units first, then by price.
            val costByUnits = existing.firstOrNull { abs(it.units - sc.unitsOld) < 0.001 && it.buyPrice > 0.0 }
            val costByPrice = existing.firstOrNull { abs(it.price - sc.priceOld) < 0.001 && it.buyPrice > 0.0 }
            // Example: a local category of 100 units with buyPrice 950 and a server entry of 100
            // units at 1000 give buy 950. With no positive local match, buy falls back to 1000.
            val buy = costByUnits?.buyPrice ?: costByPrice?.buyPrice ?: sc.priceOld
            merged.add(LocalCategory(carrier, kind, sc.priceOld, sc.unitsOld, buy))
        }
    }
    // The result is sorted by carrier, then kind, then price.
    return merged.sortedWith(compareBy({ it.carrier }, { it.kind }, { it.price }))
}

private fun optText(json: JSONObject, vararg names: String): String {
    // Returns the first alias whose text is usable. A JSONObject value tries "name", then "label",
    // then "title". The literal text "null" is skipped, and an empty string is returned when no
    // alias qualifies.
    for (name in names) {
        if (!json.has(name) || json.isNull(name)) continue
        val raw = json.opt(name)
        val text = when (raw) {
            is JSONObject -> raw.optString("name").ifBlank { raw.optString("label").ifBlank { raw.optString("title") } }
            else -> raw?.toString().orEmpty()
        }.trim()
        if (text.isNotEmpty() && text != "null") return text
    }
    return ""
}
