/*
 * The app's preferences, kept in one SharedPreferences file. Cheap to build: every instance reads
 * and writes the same file, so several may exist at once. Money values are stored in old SYP.
 */
package com.elnotro.syriatelpay.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class Settings(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("hawwelha_settings", Context.MODE_PRIVATE)

    private fun bool(key: String, def: Boolean) = prefs.getBoolean(key, def)
    private fun str(key: String, def: String) = prefs.getString(key, def) ?: def
    private fun put(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    var followSystemTheme: Boolean
        get() = bool("followSystemTheme", true)
        set(v) = put { putBoolean("followSystemTheme", v) }
    var darkMode: Boolean
        get() = bool("darkMode", false)
        set(v) = put { putBoolean("darkMode", v) }
    var confirmBeforeSend: Boolean
        get() = bool("confirmBeforeSend", true)
        set(v) = put { putBoolean("confirmBeforeSend", v) }
    var debtByDefault: Boolean
        get() = bool("debtByDefault", false)
        set(v) = put { putBoolean("debtByDefault", v) }
    var autoBackup: Boolean
        get() = bool("autoBackup", true)
        set(v) = put { putBoolean("autoBackup", v) }
    var hideMoney: Boolean
        get() = bool("hideMoney", false)
        set(v) = put { putBoolean("hideMoney", v) }
    var migrationDone: Boolean
        get() = bool("migrationDone", false)
        set(v) = put { putBoolean("migrationDone", v) }
    var seeded: Boolean
        get() = bool("seeded", false)
        set(v) = put { putBoolean("seeded", v) }
    var currencyMigratedV23: Boolean
        get() = bool("currencyMigratedV23", false)
        set(v) = put { putBoolean("currencyMigratedV23", v) }
    var currencyMigratedV29Mtn: Boolean
        get() = bool("currencyMigratedV29Mtn", false)
        set(v) = put { putBoolean("currencyMigratedV29Mtn", v) }

    /** 0 turns the low-balance warning off. */
    var lowBalanceThreshold: Double
        get() = str("lowBalanceThreshold", "0").toDoubleOrNull() ?: 0.0
        set(v) = put { putString("lowBalanceThreshold", v.toString()) }
    var storeName: String
        get() = str("storeName", "")
        set(v) = put { putString("storeName", v) }
    var contactInfo: String
        get() = str("contactInfo", "")
        set(v) = put { putString("contactInfo", v) }
    var ownerName: String
        get() = str("ownerName", "")
        set(v) = put { putString("ownerName", v) }
    /** "OLD", "NEW" or "BOTH". */
    var currencyScale: String
        get() = str("currencyScale", "OLD")
        set(v) = put { putString("currencyScale", v) }
    var memoryNotesJson: String
        get() = str("memoryNotesJson", "[]")
        set(v) = put { putString("memoryNotesJson", v) }
    var ownNumbersJson: String
        get() = str("ownNumbersJson", "[]")
        set(v) = put { putString("ownNumbersJson", v) }
    /** The assistant's chat, a JSON array of {u: from the user, t: text}. */
    var assistantHistoryJson: String
        get() = str("assistantHistoryJson", "[]")
        set(v) = put { putString("assistantHistoryJson", v) }
    /** The assistant's conversation context (assistantContextToJson); empty before the first turn. */
    var assistantContextJson: String
        get() = str("assistantContextJson", "")
        set(v) = put { putString("assistantContextJson", v) }
    var lastBalanceMtn: String
        get() = str("lastBalanceMtn", "")
        set(v) = put { putString("lastBalanceMtn", v) }
    var lastBalanceSyriatel: String
        get() = str("lastBalanceSyriatel", "")
        set(v) = put { putString("lastBalanceSyriatel", v) }

    /** The app-lock and money-reveal PIN; empty when none is set. */
    var pin: String
        get() = str("pin", "")
        set(v) = put { putString("pin", v) }
    var lockEnabled: Boolean
        get() = bool("lockEnabled", false)
        set(v) = put { putBoolean("lockEnabled", v) }

    // الاشتراك
    var subStateJson: String?
        get() = prefs.getString("subStateJson", null)
        set(v) = put { putString("subStateJson", v) }
    var subConfigJson: String?
        get() = prefs.getString("subConfigJson", null)
        set(v) = put { putString("subConfigJson", v) }
    var subLastSyncMs: Long
        get() = prefs.getLong("subLastSyncMs", 0L)
        set(v) = put { putLong("subLastSyncMs", v) }
    var subLastCategoriesSyncMs: Long
        get() = prefs.getLong("subLastCategoriesSyncMs", 0L)
        set(v) = put { putLong("subLastCategoriesSyncMs", v) }
    var subCategoriesVersion: Int
        get() = prefs.getInt("subCategoriesVersion", 0)
        set(v) = put { putInt("subCategoriesVersion", v) }
    var subPhone: String
        get() = str("subPhone", "")
        set(v) = put { putString("subPhone", v) }

    /** A carrier's USSD secret: "pass", "dist" or "cashpass"; empty when not set. */
    fun secret(carrier: String, key: String): String = str("secret_${carrier}_$key", "")
    fun setSecret(carrier: String, key: String, value: String) = put { putString("secret_${carrier}_$key", value.trim()) }

    /** The SIM slot a carrier's codes are dialled from: Syriatel 0 and MTN 1 unless changed. */
    fun simSlotFor(carrier: String): Int = prefs.getInt("sim_$carrier", if (carrier == "MTN") 1 else 0)
    fun setSimSlotFor(carrier: String, slot: Int) = put { putInt("sim_$carrier", slot) }

    /** The carrier's purchase: (bought units, paid in old SYP), or null when never entered. */
    fun purchaseCost(carrier: String): Pair<Double, Double>? {
        val units = str("purchase_${carrier}_units", "").toDoubleOrNull() ?: return null
        val paid = str("purchase_${carrier}_paid", "").toDoubleOrNull() ?: return null
        return units to paid
    }
    fun setPurchaseCost(carrier: String, units: Double, paidOld: Double) = put {
        putString("purchase_${carrier}_units", units.toString())
        putString("purchase_${carrier}_paid", paidOld.toString())
    }

    /** A line's last known balance, when it was set, and where it came from. */
    data class BalanceInfo(val value: Double?, val ts: Long, val source: String)

    fun balanceInfo(carrier: String, kind: String): BalanceInfo = BalanceInfo(
        str("balance_${carrier}_$kind", "").toDoubleOrNull(),
        prefs.getLong("balance_${carrier}_${kind}_ts", 0L),
        str("balance_${carrier}_${kind}_source", ""),
    )
    fun setBalance(carrier: String, kind: String, value: Double, source: String = "يدوي") = put {
        putString("balance_${carrier}_$kind", value.toString())
        putLong("balance_${carrier}_${kind}_ts", System.currentTimeMillis())
        putString("balance_${carrier}_${kind}_source", source)
    }

    /**
     * Section visibility is stored per carrier and kind ("syr_pre", "mtn_pre", "syr_post",
     * "mtn_post"). A carrier ("syriatel", "mtn") shows while one of its kinds does, a kind
     * ("prepaid", "postpaid") while one carrier's section of it does.
     */
    fun showSection(key: String): Boolean = sectionParts(key).any { bool("section_$it", true) }
    fun setShowSection(key: String, show: Boolean) = put { sectionParts(key).forEach { putBoolean("section_$it", show) } }
    private fun sectionParts(key: String): List<String> = when (key) {
        "syriatel" -> listOf("syr_pre", "syr_post")
        "mtn" -> listOf("mtn_pre", "mtn_post")
        "prepaid" -> listOf("syr_pre", "mtn_pre")
        "postpaid" -> listOf("syr_post", "mtn_post")
        else -> listOf(key)
    }

    fun markPermissionRequested(permission: String) = put { putBoolean("asked_$permission", true) }

    /** A random seed made once, for the device code when the Android id is unusable. */
    fun deviceFallbackSeed(): String =
        prefs.getString("deviceFallbackSeed", null) ?: UUID.randomUUID().toString().also { seed ->
            prefs.edit().putString("deviceFallbackSeed", seed).commit()
        }
}
