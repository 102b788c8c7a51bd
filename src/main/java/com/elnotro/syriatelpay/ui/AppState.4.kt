/*
 * AppState holds Compose-observable app state backed by a Settings store and a DAO, and runs
 * subscription server calls on the given coroutine scope. Category sync fetches a reply on the IO
 * dispatcher, parses it, stops unless the server version is newer, merges it with local rows,
 * rewrites only the UNITS rows of the carriers sent, then saves the version. Activation normalizes
 * and validates input, refuses overlapping requests through subBusy, applies the server status and
 * reports through the callback. State changes end with uiTick++.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elnotro.syriatelpay.core.CurrencyScale
import com.elnotro.syriatelpay.core.LocalCategory
import com.elnotro.syriatelpay.core.currencyLabelAr
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.mergeServerCategories
import com.elnotro.syriatelpay.core.normalizeActivationCode
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.core.parseServerCategories
import com.elnotro.syriatelpay.core.subscriptionErrorAr
import com.elnotro.syriatelpay.core.SubStatus
import com.elnotro.syriatelpay.data.AppDao
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.Settings
import com.elnotro.syriatelpay.net.SubscriptionApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState(
    private val scope: CoroutineScope,
    private val dao: AppDao,
    val settings: Settings
) {

    /**
     * Returns a success flag with a user-facing Arabic message, and every failure path returns
     * before any row or version is changed, so existing categories stay as they are.
     */
    private suspend fun syncCategoriesInternal(): Pair<Boolean, String> {
        val current = settings.subCategoriesVersion
        val r = withContext(Dispatchers.IO) { syncCategoriesRes(current) }
        val json = when (r) {
            is SubscriptionApi.Result.Err -> {
                val msg = if (r.network)
                    "لا يوجد اتصال بالإنترنت — الفئات الحالية محفوظة كما هي."
                else r.messageAr
                return false to msg
            }
            is SubscriptionApi.Result.Ok -> r.json
        }
        val server = parseServerCategories(json)
            ?: return false to "وصل رد غير مفهوم من الخادم — الفئات الحالية محفوظة."
        // The sync time is recorded once the reply parses, even when the version turns out not
        // newer or no UNITS rows arrive.
        settings.subLastCategoriesSyncMs = System.currentTimeMillis()
        // Only a strictly greater version goes on: with stored version 5, a server version of 5
        // reports up to date and leaves the table untouched.
        if (server.version <= current)
            return true to "الفئات محدّثة أصلاً (إصدار $current)."
        val units = server.categories.filter { it.kind == "UNITS" }
        if (units.isEmpty())
            return false to "ما وصلت فئات جديدة من الخادم — الفئات الحالية محفوظة."
        // Local rows of every kind go into the merge, but only UNITS results are written back
        // below.
        val local = dao.categories().map { LocalCategory(it.carrier, it.kind, it.price, it.units, it.buyPrice) }
        val merged = mergeServerCategories(local, server.categories)
        // Only the UNITS categories of carriers sent by the server are replaced.
        for (carrier in units.map { it.carrier }.distinct()) {
            // Clearing before inserting keeps a carrier from getting duplicate rows, and carriers
            // absent from the reply keep their rows.
            dao.clearCategories(carrier, "UNITS")
            merged.filter { it.carrier == carrier && it.kind == "UNITS" }.forEach {
                dao.insertCategory(
                    CategoryEntity(
                        carrier = it.carrier, kind = it.kind, price = it.price, units = it.units,
                        buyPrice = it.buyPrice
                    )
                )
            }
        }
        // The version is saved only after all rows are written, so an exception during the writes
        // leaves the old version and a later sync tries again.
        settings.subCategoriesVersion = server.version
        uiTick++
        return true to "تم تحديث الفئات إلى الإصدار ${server.version}."
    }

    fun activateSubscription(rawCode: String, rawPhone: String, onDone: (Boolean, String) -> Unit) {
        val code = normalizeActivationCode(rawCode)
        val phone = normalizeSyrianPhone(rawPhone)
        if (code.isBlank()) { onDone(false, "أدخل كود التفعيل أولاً."); return }
        if (!isValidSyrianPhone(phone)) { onDone(false, "أدخل رقم هاتف سوري صحيح (10 أرقام يبدأ بـ 09)."); return }
        // A second activation while one is running is refused, and the flag is cleared in finally
        // whatever the outcome.
        if (subBusy) { onDone(false, "جارٍ الاتصال بالخادم…"); return }
        subBusy = true
        scope.launch {
            try {
                val r = withContext(Dispatchers.IO) { activateSubscriptionRes(phone, code) }
                when (r) {
                    is SubscriptionApi.Result.Ok -> {
                        // The phone is stored on any Ok reply, even if applying the status fails
                        // below.
                        settings.subPhone = phone
                        // A DISABLED or EXPIRED status still counts as applied, hides the lock and
                        // reports true with that status's error text.
                        if (applyServerStatus(r.json)) {
                            settings.subLastSyncMs = System.currentTimeMillis()
                            showSubscriptionLock = false
                            val msg = when (subState.status) {
                                SubStatus.ACTIVE -> "تم تفعيل الاشتراك بنجاح. أهلاً بك في «حوّلها»."
                                SubStatus.DISABLED -> subscriptionErrorAr("disabled", null)
                                SubStatus.EXPIRED -> subscriptionErrorAr("expired", null)
                                else -> "تم استلام الكود وتحديث حالة الاشتراك."
                            }
                            onDone(true, msg)
                        } else {
                            onDone(false, subscriptionErrorAr(null, null))
                        }
                    }
                    is SubscriptionApi.Result.Err -> onDone(false, r.messageAr)
                }
            } catch (_: Throwable) {
                // Any exception from the call or the status handling is reported as a network
                // error.
                onDone(false, subscriptionErrorAr("network", null))
            } finally { subBusy = false; uiTick++ }
        }
    }

    /**
     * Starts from the stored name, and updateCurrencyScale writes back scale.name so the next
     * start reads the same value.
     */
    var currencyScale: CurrencyScale by mutableStateOf(currencyScaleFrom(settings.currencyScale))
    fun updateCurrencyScale(scale: CurrencyScale) {
        currencyScale = scale
        settings.currencyScale = scale.name
        uiTick++
    }
    val currencyLabel: String get() = currencyLabelAr(currencyScale)

    var ownerName by mutableStateOf(settings.ownerName)
        private set

}
