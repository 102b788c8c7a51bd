/*
 * Imports a parsed backup into the DAO-backed store in a fixed order: customers, operations,
 * Syriatel unit categories, theme, then the raw-text extras and a final category pass. Each
 * section is skipped when merging with nothing to add. When replacing, the section clears its
 * table first. It then loads the existing keys into a set so duplicates are not inserted. Settings
 * supply purchase costs and store the dark-mode flag, and each section adds one entry to the
 * returned report.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.ParsedImport
import com.elnotro.syriatelpay.core.carrierForPhone
import com.elnotro.syriatelpay.core.isRemovedSyriatelCategory
import com.elnotro.syriatelpay.core.logDedupeKey
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.core.parseLogTs
import com.elnotro.syriatelpay.core.plainNum
import com.elnotro.syriatelpay.core.proportionalCostOld
import com.elnotro.syriatelpay.core.syriatelLegacyToOld
import com.elnotro.syriatelpay.data.AppDao
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.Seeds
import com.elnotro.syriatelpay.data.Settings

class AppState(
    private val dao: AppDao,
    private val settings: Settings
) {

    // Writes a parsed backup into the database (replacing or merging), applies the theme,
    // runs the native backup extras and returns a summary of what was imported.
    suspend fun applyImport(parsed: ParsedImport, merge: Boolean, rawText: String?): String {
        val report = mutableListOf<String>()

        // customers
        if (!(parsed.customers.isEmpty() && merge)) {
            if (!merge) dao.clearCustomers()
            // Customers are matched by tel only. The set grows with each insert, so when a backup
            // holds two customers with the same tel, only the first is inserted.
            val existingTels = dao.customers().map { it.tel }.toMutableSet()
            var added = 0
            var skipped = 0
            for (customer in parsed.customers) {
                if (existingTels.contains(customer.tel)) {
                    skipped++
                    continue
                }
                val id = dao.insertCustomer(
                    CustomerEntity(name = customer.name, tel = customer.tel, note = customer.note)
                )
                // A non-positive id means the insert produced no row, so it is counted as skipped.
                if (id > 0L) {
                    added++
                    existingTels.add(customer.tel)
                } else {
                    skipped++
                }
            }
            report.add(
                "\u0632\u0628\u0627\u0626\u0646: \u0623\u064f\u0636\u064a\u0641 " + added +
                    (if (skipped > 0) "\u060c \u062a\u062e\u0637\u064a " + skipped + " \u0645\u0643\u0631\u0631" else "")
            )
        }

        // operations
        if (!(parsed.logs.isEmpty() && merge)) {
            if (!merge) dao.clearOperations()
            val existingKeys = dao.operations().map {
                logDedupeKey(it.ts, it.phone, plainNum(it.price), plainNum(it.units), it.timeStr)
            }.toMutableSet()
            var added = 0
            var skipped = 0
            for (log in parsed.logs) {
                // A phone with no known carrier is treated as Syriatel, so it also gets the
                // currency conversion and the Syriatel purchase cost.
                val carrierName = carrierForPhone(normalizeSyrianPhone(log.phone))?.name ?: "SYRIATEL"
                // Syriatel prices in the new currency are stored converted to the old one
                val convert = carrierName == "SYRIATEL" && !log.currencyOld && !parsed.currencyOld
                var price = log.price
                if (convert) price = syriatelLegacyToOld(price)
                val key = logDedupeKey(log.ts, log.phone, plainNum(price), plainNum(log.units), log.time)
                // Duplicates are checked only when merging. In replace mode every log is inserted,
                // even repeats within the same backup.
                if (merge && existingKeys.contains(key)) {
                    skipped++
                    continue
                }
                val ts = parseLogTs(log.date, log.time, log.ts)
                val phone = normalizeSyrianPhone(log.phone).ifEmpty { log.phone }
                // Cost is scaled from the units using the carrier's configured purchase price and
                // units. With no configured purchase, the cost is 0.0.
                val purchase = settings.purchaseCost(carrierName)
                val cost = if (purchase != null) {
                    val (costPrice, costUnits) = purchase
                    proportionalCostOld(log.units, costPrice, costUnits)
                } else {
                    0.0
                }
                val status = if (log.failed) "FAILED" else "RECORDED"
                var itemsJson = log.itemsJson
                if (convert) itemsJson = convertItemsJsonToOld(itemsJson)
                val targetP = log.targetP?.let { if (convert) syriatelLegacyToOld(it) else it }
                dao.insertOperation(
                    OperationEntity(
                        ts = ts, date = log.date, timeStr = log.time, carrier = carrierName,
                        phone = phone, name = log.name, units = log.units, price = price, cost = cost,
                        debt = log.debt, failed = log.failed, status = status, note = log.note,
                        itemsJson = itemsJson, targetP = targetP, targetU = log.targetU
                    )
                )
                added++
                existingKeys.add(key)
            }
            report.add(
                "\u0639\u0645\u0644\u064a\u0627\u062a: \u0623\u064f\u0636\u064a\u0641 " + added +
                    (if (skipped > 0) "\u060c \u062a\u062e\u0637\u064a " + skipped + " \u0645\u0643\u0631\u0631" else "")
            )
        }

        // Syriatel unit categories
        val categories = parsed.categories
        if (categories != null) {
            // Only Syriatel UNITS categories are cleared, so other carriers and kinds are kept.
            if (!merge) dao.clearCategories("SYRIATEL", "UNITS")
            val existingPrices = dao.categories()
                .filter { it.carrier == "SYRIATEL" && it.kind == "UNITS" }
                .map { it.price }
                .toMutableSet()
            var toInsert: Map<Double, Double> = if (categories.isEmpty() && !merge) {
                Seeds.syriatelUnits.associate { it.first to it.second }
            } else {
                categories
            }
            if (!parsed.currencyOld && categories.isNotEmpty()) {
                toInsert = toInsert.entries.associate { syriatelLegacyToOld(it.key) to it.value }
            }
            var added = 0
            for ((price, units) in toInsert) {
                // Removed categories are never inserted. When merging, a price that already exists
                // in the table is skipped.
                if (!isRemovedSyriatelCategory(units, price) && (!merge || !existingPrices.contains(price))) {
                    val id = dao.insertCategory(
                        CategoryEntity(carrier = "SYRIATEL", kind = "UNITS", price = price, units = units)
                    )
                    if (id > 0L) added++
                }
            }
            report.add("\u0641\u0626\u0627\u062a: " + added)
        }

        val theme = parsed.theme
        if (theme != null) {
            // Any theme value other than "dark" turns dark mode off, and the value is persisted to
            // settings.
            dark = theme == "dark"
            settings.darkMode = dark
        }

        if (rawText != null) {
            // The extras run after all table sections and add a report entry only when they return
            // one.
            val extra = applyNativeBackupExtra(rawText, merge)
            if (extra != null) report.add(extra)
        }

        // This runs on every import, even when the backup carried no categories.
        normalizeCategoriesV32()

        // The mode label, merge or replace, is followed by the section entries joined with bullet
        // separators.
        return "\u062a\u0645 \u0627\u0644\u0627\u0633\u062a\u064a\u0631\u0627\u062f (" +
            (if (merge) "\u062f\u0645\u062c" else "\u0627\u0633\u062a\u0628\u062f\u0627\u0644") + ") \u2014 " +
            report.joinToString("\u2022 ")
    }
}
