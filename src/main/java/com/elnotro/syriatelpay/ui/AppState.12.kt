/*
 * Restores the "native" section of a JSON backup into the database and settings, one section at a
 * time: categories, profiles, accounts, payments, favorites, then settings. With merge false, each
 * section clears its rows before inserting. With merge true, rows are skipped when a composite key
 * matches a stored row or one inserted earlier in the same pass. Accounts must run before
 * payments, because payments find customer ids by normalized phone. A flag computed once from the
 * backup root decides whether Syriatel prices pass through syriatelLegacyToOld.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.CurrencyScale
import com.elnotro.syriatelpay.core.isRemovedSyriatelCategory
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.core.syriatelLegacyToOld
import com.elnotro.syriatelpay.data.AppDao
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.FavoriteEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import com.elnotro.syriatelpay.data.Settings
import org.json.JSONObject

class AppState(private val dao: AppDao, private val settings: Settings) {

    // ==================== نسخة احتياطية JSON ====================
    /** يُطبّق قسم (native) من النسخة الاحتياطية — الفئات/الملفات/الحسابات/الدفعات/المفضلة/الإعدادات.
     *  يُرجع ملخّصاً بعدد ما أُضيف أو null إن تعذّرت قراءة النص أو لم يوجد القسم. */
    private suspend fun applyNativeBackupExtra(rawText: String, merge: Boolean): String? {
        // Any parse failure returns null instead of throwing, so a corrupt backup changes nothing.
        val root = try { JSONObject(rawText) } catch (e: Exception) { return null }
        // A missing "native" object also returns null before anything is written.
        val n = root.optJSONObject("native") ?: return null
        // Counts every row inserted or updated in every section, including account updates and
        // favorites, for the summary line.
        var added = 0

        // نسخة قديمة (version<4 و currencyScale ليس "old"): أسعار سيريتل فيها تُحوَّل
        // عبر syriatelLegacyToOld.
        val srcLegacy = root.optString("currencyScale") != "old" && root.optInt("version", 0) < 4

        // الفئات — مفتاح التكرار (شركة + نوع + سعر). فئات سيريتل المحذوفة والسجلات النقدية تُتجاوز.
        n.optJSONArray("categories")?.let { arr ->
            // أزواج (شركة + نوع) الواردة في النسخة؛ تُمسح فئاتها عند الاستبدال
            val keys = LinkedHashSet<Pair<String, String>>()
            // First pass gathers only the carrier/kind pairs, so replace mode clears just those
            // groups; a backup holding only MTN categories leaves stored Syriatel categories
            // untouched.
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                keys += c.optString("carrier") to c.optString("kind")
            }
            if (!merge) for ((carrier, kind) in keys) dao.clearCategories(carrier, kind)
            // The snapshot is taken after clearing, so in replace mode it holds only groups absent
            // from the backup.
            val have = dao.categories()
                .mapTo(mutableSetOf()) { Triple(it.carrier, it.kind, it.price) }
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                // The key uses the raw backup price, before any legacy conversion.
                val k = Triple(c.optString("carrier"), c.optString("kind"), c.optDouble("price"))
                if (k.second == "CASH") continue // سجلّ نقدي لا فئة
                if (k.first == "SYRIATEL" && isRemovedSyriatelCategory(c.optDouble("units"), k.third)) continue
                if (merge && k in have) {
                    continue // موجودة سلفاً — لا تُكرَّر
                }
                val srcSyr = srcLegacy && k.first == "SYRIATEL"
                // A positive return from insertCategory counts as an insert; only then does the
                // count rise and the key enter the set, so a repeated entry later in the same
                // array is skipped.
                dao.insertCategory(CategoryEntity(
                    carrier = k.first, kind = k.second, price = if (srcSyr) syriatelLegacyToOld(k.third) else k.third,
                    units = c.optDouble("units"),
                    buyPrice = c.optDouble("buyPrice").let { // حد نسبي (ضعف سعر البيع) لالتقاط سعر نسخة قديمة
                        // Converts buyPrice only when it is positive and at most twice the raw
                        // sale price: with price 5000, a buyPrice of 9000 is converted, 0 stays 0,
                        // and 20000 is kept as is.
                        if (srcSyr && it > 0 && it <= k.third * 2) syriatelLegacyToOld(it) else it
                    }
                )).let { if (it > 0) { added++; have += k } }
            }
        }
        // الملفات — مفتاح التكرار (الاسم + نموذج التحويل). ملفات الجملة والنقد وADSL لا تُستورد.
        n.optJSONArray("profiles")?.let { arr ->
            if (!merge && arr.length() > 0) dao.clearProfiles()
            // Profiles are cleared only when the array is non-empty, so an empty array keeps
            // existing profiles in replace mode.
            val have = dao.profiles()
                .mapTo(mutableSetOf()) { "${it.name}|${it.transferTemplate}" }
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The key is name and transfer template joined by "|", e.g. "Retail|*150*X#".
                val key = "${o.optString("name")}|${o.optString("transferTemplate")}"
                if (o.optString("mode") == "WHOLESALE" || o.optString("kind") == "CASH") continue
                // Any profile whose name contains ADSL in any letter case is dropped.
                if (o.optString("name").contains("ADSL", ignoreCase = true)) continue
                if (merge && key in have) continue
                // Missing fields get defaults: carrier SYRIATEL, kind UNITS, mode RETAIL, simSlot
                // -1, quantities 1000, visible true. Every insert is counted whatever
                // insertProfile returns.
                dao.insertProfile(ProfileEntity(
                    name = o.optString("name"), carrier = o.optString("carrier", "SYRIATEL"),
                    kind = o.optString("kind", "UNITS"), mode = o.optString("mode", "RETAIL"),
                    transferTemplate = o.optString("transferTemplate"), balanceTemplate = o.optString("balanceTemplate"),
                    simSlot = o.optInt("simSlot", -1), freeAmount = o.optBoolean("freeAmount"),
                    buyQty = o.optDouble("buyQty", 1000.0), buyPrice = o.optDouble("buyPrice"),
                    saleQty = o.optDouble("saleQty", 1000.0), salePrice = o.optDouble("salePrice"),
                    lowBalance = o.optDouble("lowBalance"), visible = o.optBoolean("visible", true),
                    custom = o.optBoolean("custom"), sortOrder = o.optInt("sortOrder")
                )); added++; have += key
            }
        }
        // الحسابات (العملاء/الموردون) — مطابقة بالرقم؛ الموجود يُحدَّث والجديد يُضاف
        n.optJSONArray("accounts")?.let { arr ->
            val byTel = dao.customers().associateBy { it.tel }.toMutableMap()
            // Accounts are never cleared, even in replace mode. byTel is built once before the
            // loop, so matching sees only accounts stored before this section.
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val tel = normalizeSyrianPhone(o.optString("tel"))
                // Phones that normalize to blank are skipped.
                if (tel.isBlank()) continue
                val existing = byTel[tel]
                // An id of 0 marks a new row. A blank name falls back to the phone.
                val c = CustomerEntity(
                    id = existing?.id ?: 0L, tel = tel, name = o.optString("name").ifBlank { tel },
                    note = o.optString("note"), code = o.optString("code"),
                    isSupplier = o.optBoolean("isSupplier"),
                    openingBalance = o.optDouble("openingBalance"), hidden = o.optBoolean("hidden")
                )
                // Updating under the existing id keeps the customer's identity, so payments
                // already linked to it stay attached.
                if (c.id > 0) dao.updateCustomer(c) else dao.insertCustomer(c)
                added++
            }
        }
        // السجل — مفتاح التكرار (حساب + وقت + مبلغ + نوع). يُربط بالحساب عبر الرقم؛
        // قيد بلا حساب مطابق يُتجاوز.
        n.optJSONArray("payments")?.let { arr ->
            if (!merge) dao.clearPayments()
            // Rebuilt after the accounts section, so accounts just inserted can receive payments.
            val byTel = dao.customers().associate { it.tel to it.id }
            val have = dao.payments()
                .mapTo(mutableSetOf()) { listOf(it.customerId, it.ts, it.amount, it.isPurchase).toString() }
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Payments whose phone matches no account are dropped silently.
                val cid = byTel[normalizeSyrianPhone(o.optString("tel"))] ?: continue // غير مطابق → يُتجاوز
                // A missing ts falls back to the current time.
                val p = PaymentEntity(customerId = cid, ts = o.optLong("ts", System.currentTimeMillis()),
                    amount = o.optDouble("amount"), note = o.optString("note"),
                    isPurchase = o.optBoolean("isPurchase"), isOpening = o.optBoolean("isOpening"))
                val k = listOf(p.customerId, p.ts, p.amount, p.isPurchase).toString()
                // The duplicate check runs only when merging, so in replace mode repeated entries
                // inside the backup are all inserted.
                if (merge && k in have) continue
                dao.insertPayment(p); added++; have += k
            }
        }
        // المفضلة — أسعار سيريتل من النسخ القديمة تُحوَّل عند الاستيراد.
        n.optJSONArray("favorites")?.let { arr ->
            if (!merge) dao.clearFavorites()
            // Favorites have no duplicate key; merging appends every entry.
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // JSONObject.isNull is true for both an absent key and a JSON null, and either
                // gives a null scheduledAt.
                val f = FavoriteEntity(name = o.optString("name"),
                    phone = normalizeSyrianPhone(o.optString("phone")),
                    carrier = o.optString("carrier", "SYRIATEL"), kind = o.optString("kind", "UNITS"),
                    amount = o.optDouble("amount"),
                    price = o.optDouble("price").let {
                        // Conversion applies when the carrier is Syriatel or missing, since the
                        // default is SYRIATEL.
                        if (srcLegacy && o.optString("carrier", "SYRIATEL") == "SYRIATEL") syriatelLegacyToOld(it) else it
                    },
                    scheduledAt = if (o.isNull("scheduledAt")) null else o.optLong("scheduledAt"),
                    done = o.optBoolean("done"))
                dao.insertFavorite(f); added++
            }
        }
        n.optJSONObject("settings")?.let { s ->
            settings.followSystemTheme = s.optBoolean("followSystemTheme", settings.followSystemTheme)
            settings.confirmBeforeSend = s.optBoolean("confirmBeforeSend", settings.confirmBeforeSend)
            settings.debtByDefault = s.optBoolean("debtByDefault", settings.debtByDefault)
            settings.autoBackup = s.optBoolean("autoBackup", settings.autoBackup)
            settings.lowBalanceThreshold = s.optDouble("lowBalanceThreshold", settings.lowBalanceThreshold)
            settings.storeName = s.optString("storeName", settings.storeName)
            settings.contactInfo = s.optString("contactInfo", settings.contactInfo)
            settings.setSimSlotFor("SYRIATEL", s.optInt("simSyriatel", settings.simSlotFor("SYRIATEL")))
            settings.setSimSlotFor("MTN", s.optInt("simMtn", settings.simSlotFor("MTN")))
            // Only the exact uppercase values OLD, NEW and BOTH are accepted; anything else leaves
            // the scale as it is.
            val sc = s.optString("currencyScale").takeIf { it in listOf("OLD", "NEW", "BOTH") }
            if (sc != null) {
                settings.currencyScale = sc
                // Both the stored string and the in-memory scale are updated.
                setCurrencyScale(when (sc) { "NEW" -> CurrencyScale.NEW; "BOTH" -> CurrencyScale.BOTH; else -> CurrencyScale.OLD })
            }
            // اسم صاحب المحل (يُقرأ من النسخة وإلا يُبقى الحالي)
            s.optString("ownerName").takeIf { it.isNotBlank() }?.let {
                // A blank or missing owner name keeps the current one.
                setOwnerName(it)
                settings.ownerName = it
            }
            s.optJSONArray("memoryNotes")?.let { nArr ->
                for (i in 0 until nArr.length()) {
                    val t = nArr.optJSONObject(i)?.optString("text")?.trim().orEmpty()
                    // Each note text is trimmed, and blank ones are ignored.
                    if (t.isNotBlank()) addMemoryNote(t)
                }
            }
            // The theme tick is incremented only when a settings object was present.
            setThemeTick(getThemeTick() + 1)
        }
        // The count covers every section, favorites included, although the label names only four.
        return "بيانات إضافية (فئات الشركتين/ملفات/حسابات/دفعات): $added"
    }

}
