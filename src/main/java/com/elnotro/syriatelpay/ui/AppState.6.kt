/*
 * Prepares stored data at startup. seedIfNeeded fills empty category and profile tables from
 * Seeds, deletes or renames some entries, runs the migration steps and then marks the data as
 * seeded. migrateCurrencyV23 rewrites SYRIATEL amounts in categories, operations, favorites and
 * the purchase cost, and a settings flag limits it to a single run.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.syriatelLegacyToOld
import com.elnotro.syriatelpay.data.AppDao
import com.elnotro.syriatelpay.data.Seeds
import com.elnotro.syriatelpay.data.Settings

class AppState(
    private val dao: AppDao,
    private val settings: Settings,
) {

    suspend fun seedIfNeeded() {
        // Each table is seeded on its own, so a filled category table does not stop profiles from
        // being seeded.
        if (dao.categoryCount() == 0) Seeds.categories().forEach { dao.insertCategory(it) }
        if (dao.profileCount() == 0) Seeds.profiles().forEach { dao.insertProfile(it) }
        // Remove all cash categories, plus wholesale, cash and ADSL profiles.
        dao.categories().filter { it.kind == "CASH" }.forEach { dao.deleteCategory(it.id) }
        // Profiles are read after seeding, so freshly seeded rows are pruned and renamed as well.
        dao.profiles().forEach { p ->
            if (p.mode == "WHOLESALE" || p.kind == "CASH" || p.name.contains("ADSL", ignoreCase = true)) {
                // Deletion is checked first, so a deleted profile is never renamed.
                dao.deleteProfile(p.id)
            } else when {
                // Rename a "… وحدات" profile to "… مسبق الدفع" and a "… فواتير" profile to "… لاحق الدفع".
                p.name.endsWith("وحدات") ->
                    dao.updateProfile(p.copy(name = p.name.replace("وحدات", "مسبق الدفع")))
                p.name.endsWith("فواتير") ->
                    dao.updateProfile(p.copy(name = p.name.replace("فواتير", "لاحق الدفع")))
            }
        }
        // Each step runs independently; a failure in one does not stop the others.
        try { normalizeCategoriesV32() } catch (_: Throwable) {}
        // Once its flag is set this step returns at once, so later calls do not convert amounts
        // twice.
        try { migrateCurrencyV23() } catch (_: Throwable) {}
        try { migrateMtnCurrencyV29() } catch (_: Throwable) {}
        try { normalizeCategoriesV32() } catch (_: Throwable) {}
        // The seeded flag is set even when every migration step threw.
        settings.seeded = true
    }

    /**
     * One-time (flagged) conversion of stored SYRIATEL amounts with [syriatelLegacyToOld]: categories,
     * operations, favorites and the purchase cost. If any SYRIATEL category is already priced at 100000
     * or more, nothing is converted and only the flag is set.
     */
    suspend fun migrateCurrencyV23() {
        if (settings.currencyMigratedV23) return
        val cats = dao.categories().filter { it.carrier == "SYRIATEL" }
        if (cats.isNotEmpty()) {
            // Calling maxOf here cannot fail because the list was checked to be non-empty.
            val maxPrice = cats.maxOf { it.price }
            // For example, one category priced 150000 sets the flag and leaves every row
            // unchanged.
            if (maxPrice >= 100000.0) { settings.currencyMigratedV23 = true; uiTick++; return }
        }
        cats.forEach { c ->
            dao.updateCategory(c.copy(
                price = syriatelLegacyToOld(c.price),
                // Convert the buy price only when it is positive and at most twice the price.
                buyPrice = if (c.buyPrice > 0.0 && c.buyPrice <= c.price * 2.0) syriatelLegacyToOld(c.buyPrice) else c.buyPrice,
            ))
        }
        // A null targetP stays null.
        dao.operations().filter { it.carrier == "SYRIATEL" }.forEach { op ->
            dao.updateOperation(op.copy(
                price = syriatelLegacyToOld(op.price),
                cost = if (op.cost > 0.0 && op.cost <= op.price * 2.0) syriatelLegacyToOld(op.cost) else op.cost,
                itemsJson = convertItemsJsonToOld(op.itemsJson),
                targetP = op.targetP?.let(::syriatelLegacyToOld),
            ))
        }
        favorites.value.filter { it.carrier == "SYRIATEL" }.forEach { f ->
            dao.updateFavorite(f.copy(price = syriatelLegacyToOld(f.price)))
        }
        // For example, eff 5000 with buy 300 gives 0.06 and is converted, while buy 600 gives 0.12
        // and is kept; a zero eff skips the division.
        settings.purchaseCost("SYRIATEL")?.let { (eff, buy) ->
            // Convert only the second value, and only when it is under a tenth of the first.
            if (eff > 0.0 && buy / eff < 0.1) {
                settings.setPurchaseCost("SYRIATEL", eff, syriatelLegacyToOld(buy))
            }
        }
        // The flag is set only at the end, so a failure earlier leaves it unset and the next call
        // runs the whole migration again.
        settings.currencyMigratedV23 = true
        uiTick++
    }

}
