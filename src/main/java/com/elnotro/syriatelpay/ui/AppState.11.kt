/*
 * Serializes the app's stored data into one pretty-printed JSON backup string. AppState holds the
 * settings and StateFlows of customers, categories, profiles, payments and favorites.
 * nativeBackupJson reads each flow's current value, maps every row field by field into JSON, and
 * nests those arrays and a settings object under a "native" key inside the backup built by the
 * core codec. Nothing is written back to the flows, so calls may happen in any order.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.backupToJson
import com.elnotro.syriatelpay.core.isRemovedSyriatelCategory
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.FavoriteEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import com.elnotro.syriatelpay.data.Settings
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only reads the flows' current values when a backup is built and never emits into them.
 */
class AppState(
    private val settings: Settings,
    private val customers: StateFlow<List<CustomerEntity>>,
    private val categories: StateFlow<List<CategoryEntity>>,
    private val profiles: StateFlow<List<ProfileEntity>>,
    private val payments: StateFlow<List<PaymentEntity>>,
    private val favorites: StateFlow<List<FavoriteEntity>>,
) {

    /**
     * Fields are copied one by one from entity properties, so a new entity field is left out of
     * the backup until it is mapped here.
     */
    fun nativeBackupJson(): String {
        // Build the base backup with the core codec; categories, profiles, accounts, payments,
        // favorites and settings are appended alongside it under "native".
        val uploadCats = catsFor(Carrier.SYRIATEL, "UNITS").associate { it.price to it.units }
        val base = JSONObject(backupToJson(customersAsImported(), opsAsImported(), uploadCats, if (dark) "dark" else "light"))
        val diary = JSONObject()
        diary.put(
            "categories",
            JSONArray().apply {
                // Drops Syriatel categories that isRemovedSyriatelCategory flags by units and
                // price, while categories of other carriers pass through unfiltered.
                categories.value
                    .filterNot { it.carrier == "SYRIATEL" && isRemovedSyriatelCategory(it.units, it.price) }
                    .forEach { c ->
                    put(JSONObject().put("carrier", c.carrier).put("kind", c.kind).put("price", c.price).put("units", c.units).put("buyPrice", c.buyPrice))
                }
            },
        )
        diary.put(
            "profiles",
            JSONArray().apply {
                profiles.value.forEach { p ->
                    put(
                        JSONObject()
                            .put("name", p.name).put("carrier", p.carrier).put("kind", p.kind).put("mode", p.mode)
                            .put("transferTemplate", p.transferTemplate).put("balanceTemplate", p.balanceTemplate)
                            .put("simSlot", p.simSlot).put("freeAmount", p.freeAmount).put("buyQty", p.buyQty)
                            .put("buyPrice", p.buyPrice).put("saleQty", p.saleQty).put("salePrice", p.salePrice)
                            .put("lowBalance", p.lowBalance).put("visible", p.visible).put("custom", p.custom)
                            .put("sortOrder", p.sortOrder),
                    )
                }
            },
        )
        diary.put(
            "accounts",
            JSONArray().apply {
                // Accounts are written without their id, so the payments below link to them only
                // through tel.
                customers.value.forEach { c ->
                    put(JSONObject().put("name", c.name).put("tel", c.tel).put("note", c.note).put("code", c.code).put("isSupplier", c.isSupplier).put("openingBalance", c.openingBalance).put("hidden", c.hidden))
                }
            },
        )
        // Payments are keyed on the customer's phone instead of the customerId.
        val telById = customers.value.associate { it.id to it.tel }
        diary.put(
            "payments",
            JSONArray().apply {
                // A payment whose customerId matches no current customer gets an empty tel instead
                // of failing the export.
                payments.value.forEach { pm ->
                    put(
                        JSONObject()
                            .put("tel", telById[pm.customerId].orEmpty())
                            .put("ts", pm.ts).put("amount", pm.amount).put("note", pm.note)
                            .put("isPurchase", pm.isPurchase).put("isOpening", pm.isOpening),
                    )
                }
            },
        )
        // A null scheduledAt is written as JSONObject.NULL so the key stays present, since
        // org.json drops a key put with a plain null.
        diary.put("favorites", JSONArray().apply { favorites.value.forEach { f -> put(JSONObject().put("name", f.name).put("phone", f.phone).put("carrier", f.carrier).put("kind", f.kind).put("amount", f.amount).put("price", f.price).put("scheduledAt", f.scheduledAt ?: JSONObject.NULL).put("done", f.done)) } })
        // Settings are flattened into one object, with SIM slots looked up per carrier using the
        // fixed codes SYRIATEL and MTN.
        val s = JSONObject()
            .put("followSystemTheme", settings.followSystemTheme)
            .put("confirmBeforeSend", settings.confirmBeforeSend)
            .put("debtByDefault", settings.debtByDefault)
            .put("autoBackup", settings.autoBackup)
            .put("lowBalanceThreshold", settings.lowBalanceThreshold)
            .put("storeName", settings.storeName).put("contactInfo", settings.contactInfo)
            .put("simSyriatel", settings.simSlotFor("SYRIATEL"))
            .put("simMtn", settings.simSlotFor("MTN"))
            .put("hideMoney", settings.hideMoney)
            .put("currencyScale", settings.currencyScale)
            .put("ownerName", ownerName)
            .put(
                "memoryNotes",
                JSONArray().apply {
                    // Memory notes sit as an array inside settings rather than as their own
                    // top-level native array.
                    memoryNotes.forEach { note ->
                        put(JSONObject().put("id", note.id).put("text", note.text).put("ts", note.ts))
                    }
                },
            )
        diary.put("settings", s)
        // Everything added here lives under the single "native" key, so the base codec's own keys
        // stay unchanged beside it.
        base.put("native", diary)
        // Indents each nesting level by two spaces.
        return base.toString(2)
    }
}
