/*
 * Runs one-time data migrations over MTN and SYRIATEL pricing data and answers profile and
 * category lookups for the UI. Migrations read categories, operations and favorites through
 * AppDao, write the changed rows back, and increment uiTick so observers refresh.
 * migrateMtnCurrencyV29 is guarded by a settings flag and calls normalizeCategoriesV32 before it
 * rescales operations. The lookups read the in-memory profiles and categories values, not the DAO.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.MtnCategoryValues
import com.elnotro.syriatelpay.core.canonicalMtnCategoryValues
import com.elnotro.syriatelpay.core.isRemovedSyriatelCategory
import com.elnotro.syriatelpay.data.AppDao
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import com.elnotro.syriatelpay.data.Settings

class AppState(private val dao: AppDao, private val settings: Settings) {
    /** Runs once: when the MTN categories still hold old small prices, scales old MTN
     * operations and favorites by 100. */
    suspend fun migrateMtnCurrencyV29() {
        // Every exit path below sets this flag, so the migration runs at most once.
        if (settings.currencyMigratedV29Mtn) return
        val mtnCats = dao.categories().filter { it.carrier == Carrier.MTN.name }
        if (mtnCats.isEmpty()) {
            settings.currencyMigratedV29Mtn = true
            uiTick++
            return
        }
        // Old data is detected from small category prices: for example, a maximum of 150 and a
        // minimum of 5 qualifies, but a maximum of 100000 or a minimum of 25 marks the data as
        // migrated unchanged.
        val legacyHint = mtnCats.maxOf { it.price } < 100_000.0 &&
            mtnCats.minOf { it.price } <= 20.0
        if (!legacyHint) {
            settings.currencyMigratedV29Mtn = true
            uiTick++
            return
        }
        // Category rows get canonical values here rather than being multiplied by 100.
        normalizeCategoriesV32()
        // An operation is rescaled only when its price per unit is between 0.8 and 1.6. For
        // example, 100 units at price 120 gives 1.2 and becomes 10000 units at 12000.
        val legacyOps = dao.operations().filter { op ->
            op.carrier == Carrier.MTN.name &&
                op.units in 1.0..7200.0 &&
                op.price in 1.0..8640.0 &&
                op.units > 0.0 &&
                op.price / op.units in 0.8..1.6
        }
        for (op in legacyOps) {
            dao.updateOperation(
                op.copy(
                    price = op.price * 100,
                    units = op.units * 100,
                    cost = if (op.cost > 0.0) op.cost * 100 else op.cost,
                    itemsJson = convertItemsJsonToOld(op.itemsJson),
                    targetP = op.targetP?.times(100),
                    targetU = op.targetU?.times(100)
                )
            )
        }
        // Favorites come from the current in-memory value, so only the favorites loaded at call
        // time with an amount from 1 to 7200 are rescaled.
        favorites.value
            .filter { it.carrier == Carrier.MTN.name && it.amount in 1.0..7200.0 }
            .forEach { favorite ->
                dao.updateFavorite(
                    favorite.copy(
                        amount = favorite.amount * 100,
                        price = favorite.price * 100
                    )
                )
            }
        settings.currencyMigratedV29Mtn = true
        uiTick++
    }

    /** Deletes removed SYRIATEL categories and rewrites every MTN kind whose rows differ
     * from their canonical values. */
    suspend fun normalizeCategoriesV32() {
        // Categories whose units and price match a removed SYRIATEL pair are deleted by id.
        dao.categories()
            .filter {
                it.carrier == Carrier.SYRIATEL.name &&
                    isRemovedSyriatelCategory(it.units, it.price)
            }
            .forEach { dao.deleteCategory(it.id) }

        dao.categories()
            .filter { it.carrier == Carrier.MTN.name }
            .groupBy { it.kind }
            .forEach { (kind, rows) ->
                val old = rows.map { MtnCategoryValues(it.price, it.units, it.buyPrice) }
                val new = canonicalMtnCategoryValues(old)
                // The stored rows are sorted by price before the comparison, so a difference in
                // order alone causes no rewrite. Any real difference clears the whole kind and
                // reinserts every row.
                if (new != old.sortedBy { it.price }) {
                    dao.clearCategories(Carrier.MTN.name, kind)
                    new.forEach { values ->
                        dao.insertCategory(
                            CategoryEntity(
                                carrier = Carrier.MTN.name,
                                kind = kind,
                                price = values.price,
                                units = values.units,
                                buyPrice = values.buyPrice
                            )
                        )
                    }
                    // The tick is bumped once for each rewritten kind.
                    uiTick++
                }
            }
    }

    // ---- pricing lookups ----
    /** Visible profile matching carrier, kind and mode, else any profile of that carrier and kind */
    fun profileFor(carrier: Carrier, kind: String, mode: String): ProfileEntity? =
        profiles.value.firstOrNull { it.carrier == carrier.name && it.kind == kind && it.mode == mode && it.visible }
            ?: profiles.value.firstOrNull { it.carrier == carrier.name && it.kind == kind }

    /** Categories of the carrier and kind, sorted by price */
    fun catsFor(carrier: Carrier, kind: String): List<CategoryEntity> {
        val source = categories.value
            .filter { it.carrier == carrier.name && it.kind == kind }
            .filterNot { carrier == Carrier.SYRIATEL && isRemovedSyriatelCategory(it.units, it.price) }
            .sortedBy { it.price }
        // Non-MTN carriers get the filtered list sorted by price, as is.
        if (carrier != Carrier.MTN) return source
        // MTN rows are replaced by their canonical values, keeping the other fields of the row at the same index.
        val normalized = canonicalMtnCategoryValues(
            source.map { MtnCategoryValues(it.price, it.units, it.buyPrice) }
        )
        // When the canonical list is longer than the source, the extra entries copy the id and
        // other fields of the last source row.
        return normalized.mapIndexed { index, values ->
            source[index.coerceAtMost(source.lastIndex)].copy(
                price = values.price,
                units = values.units,
                buyPrice = values.buyPrice
            )
        }
    }

}
