/*
 * Migrates a JSON snapshot of older local storage into the database and settings, and derives
 * per-operation cost and profit totals. The migration reads optional string fields, passes each
 * through parseImport and applyImport, and reports whether anything was stored. effectiveCost
 * prefers the carrier's stored purchase cost scaled to the operation's units, otherwise the
 * operation's own cost. profitTotals builds on it over non-failed operations. applyPurchaseCost
 * rewrites categories, profiles, settings and past operations for one carrier, then bumps uiTick.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.normalizePurchaseCost
import com.elnotro.syriatelpay.core.parseImport
import com.elnotro.syriatelpay.core.proportionalCostOld
import com.elnotro.syriatelpay.data.AppDao
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.Settings
import org.json.JSONObject

// This excerpt of AppState holds the local storage migration, the effective cost and
// profit totals of operations, the purchase cost check, and the purchase cost update.
// Members used here and declared in other parts:
//   suspend fun applyImport(pi: ParsedImport, z: Boolean, s: String? = null)
//   var dark: Boolean
//   var uiTick: Int
//   val categories: StateFlow<List<CategoryEntity>>
//   class ProfitTotals
class AppState(private val dao: AppDao, private val settings: Settings) {

    // ===== الترحيل إلى التخزين المحلي: استيراد logs + customers + categories + الإعدادات =====
    /** يُرجع true لو تم ترحيل شيء. يعمل مرة واحدة فقط (يتخطّى عند وجود عمليات أو عملاء). */
    suspend fun applyLocalStorageMigration(json: String): Boolean {
        // Any exception, including malformed JSON, yields false, but imports already applied
        // before the failure remain.
        return try {
            val obj = JSONObject(json)
            // Migration only fills an empty store: any existing operation or customer skips it
            // entirely.
            if (dao.operationCount() > 0) return false
            if (dao.customers().isNotEmpty()) return false
            var did = false
            obj.optString("user_logs").takeIf { it.isNotBlank() }?.let { raw ->
                val pi = parseImport(raw, "logs")
                if (pi.logs.isNotEmpty()) { applyImport(pi, true); did = true }
            }
            obj.optString("customers").takeIf { it.isNotBlank() }?.let { raw ->
                val pi = parseImport(raw, "customers")
                if (pi.customers.isNotEmpty()) { applyImport(pi, true); did = true }
            }
            obj.optString("v_db").takeIf { it.isNotBlank() }?.let { raw ->
                // v_db قائمة فئات فقط -> نُغلّفها لاستخدام مسار الاستيراد القائم
                val pi = parseImport("{\"categories\":$raw}", "backup")
                if (pi.categories?.isNotEmpty() == true) { applyImport(pi, false); did = true }
            }
            obj.optString("settings_password").takeIf { it.isNotBlank() }?.let {
                settings.setSecret("SYRIATEL", "pass", it); did = true
            }
            obj.optString("settings_distributor_code").takeIf { it.isNotBlank() }?.let {
                settings.setSecret("SYRIATEL", "dist", it); did = true
            }
            // Only the exact value "dark" changes the theme, and it does not set did.
            obj.optString("theme").takeIf { it == "dark" }?.let { dark = true; settings.darkMode = true }
            did
        } catch (e: Exception) { false }
    }

    // ===== سعر الشراء الفعلي الإجمالي + محايدية الربح =====

    /**
     * الكلفة الفعلية الإجمالية الموحّدة لعملية:
     *   - إن وُجد سعر شراء للمشغّل ⇒ proportionalCostOld(opUnits, totalUnits, totalPrice).
     *   - وإلا ⇒ cost المُعطى إن 0<cost<price.
     *   - غير ذلك ⇒ null (لا تُحسب ضمن الربح).
     */
    fun effectiveCost(op: OperationEntity): Double? {
        val pc = settings.purchaseCost(op.carrier)
        if (pc != null) {
            val (tu, tp) = normalizePurchaseCost(pc.first, pc.second)
            return proportionalCostOld(op.units, tu, tp)
        }
        // The operation's own cost counts only when strictly between 0 and price. Zero, negative
        // or at-or-above-price costs give null.
        return op.cost.takeIf { it > 0 && it < op.price }
    }

    fun profitTotals(ops: List<OperationEntity>): ProfitTotals {
        val successful = ops.filter { !it.failed }
        // Unmeasurable operations add 0 to cost but are counted separately below.
        val cost = successful.sumOf { effectiveCost(it) ?: 0.0 }
        val unmeasurable = successful.count { effectiveCost(it) == null }
        val price = successful.sumOf { it.price }
        // Profit is null whenever any successful operation lacks a cost, so a partial difference
        // is never reported as profit. Price and cost are still returned.
        return ProfitTotals(price, cost, if (unmeasurable == 0) price - cost else null, unmeasurable)
    }

    /**
     * True if settings hold a purchase cost, or any category of this carrier has a positive
     * buyPrice that differs from its sale price.
     */
    fun purchaseCostSet(carrier: Carrier): Boolean =
        settings.purchaseCost(carrier.name) != null ||
            categories.value.any { it.carrier == carrier.name && it.buyPrice > 0 && it.buyPrice != it.price }

    suspend fun applyPurchaseCost(carrier: Carrier, units: Double, price: Double) {
        // Non-positive input changes nothing, which also keeps division by zero out of per.
        if (units <= 0 || price <= 0) return
        // Example: 1000 units for 1200 gives per 1.2, so a 500-unit category gets buyPrice 600.
        val per = price / units
        dao.categories().filter { it.carrier == carrier.name }
            .forEach { dao.updateCategory(it.copy(buyPrice = it.units * per)) }
        dao.profiles().filter { it.carrier == carrier.name }
            .forEach { dao.updateProfile(it.copy(units = units, price = price)) }

        settings.setPurchaseCost(carrier.name, units, price)
        // Failed operations keep their stored cost.
        dao.operations().filter { it.carrier == carrier.name && !it.failed }
            .forEach { dao.updateOperation(it.copy(cost = proportionalCostOld(it.units, units, price))) }
        uiTick++
    }

}
