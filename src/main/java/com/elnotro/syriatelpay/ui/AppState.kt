/*
 * Parses a JSON array of items, converts each numeric "p" price from the legacy Syriatel value to
 * the old one, and writes the array back as a string.
 */
package com.elnotro.syriatelpay.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings.Secure
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.Cat
import com.elnotro.syriatelpay.core.CurrencyScale
import com.elnotro.syriatelpay.core.GateDecision
import com.elnotro.syriatelpay.core.GateReason
import com.elnotro.syriatelpay.core.ImportedCustomer
import com.elnotro.syriatelpay.core.ImportedLog
import com.elnotro.syriatelpay.core.LocalCategory
import com.elnotro.syriatelpay.core.MtnCategoryValues
import com.elnotro.syriatelpay.core.ParsedImport
import com.elnotro.syriatelpay.core.PermissionAction
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.core.PlanItem
import com.elnotro.syriatelpay.core.ServerConfig
import com.elnotro.syriatelpay.core.SubState
import com.elnotro.syriatelpay.core.SubStatus
import com.elnotro.syriatelpay.core.UssdStatus
import com.elnotro.syriatelpay.core.backupToJson
import com.elnotro.syriatelpay.core.canonicalMtnCategoryValues
import com.elnotro.syriatelpay.core.carrierForPhone
import com.elnotro.syriatelpay.core.carrierForPrefix
import com.elnotro.syriatelpay.core.countExecutedTransfer
import com.elnotro.syriatelpay.core.currencyLabelAr
import com.elnotro.syriatelpay.core.customersToJson
import com.elnotro.syriatelpay.core.deviceCodeFromAndroidId
import com.elnotro.syriatelpay.core.extractBalance
import com.elnotro.syriatelpay.core.extractRemainingBalance
import com.elnotro.syriatelpay.core.fmt
import com.elnotro.syriatelpay.core.fmtBalanceOld
import com.elnotro.syriatelpay.core.fmtMoneyOld
import com.elnotro.syriatelpay.core.isRemovedSyriatelCategory
import com.elnotro.syriatelpay.core.isUsableAndroidId
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.logDedupeKey
import com.elnotro.syriatelpay.core.logsToJson
import com.elnotro.syriatelpay.core.mergeServerCategories
import com.elnotro.syriatelpay.core.moneyFromOld
import com.elnotro.syriatelpay.core.moneyToOld
import com.elnotro.syriatelpay.core.normalizeActivationCode
import com.elnotro.syriatelpay.core.normalizeAssistantText
import com.elnotro.syriatelpay.core.normalizePurchaseCost
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.core.parseBalanceResponse
import com.elnotro.syriatelpay.core.parseImport
import com.elnotro.syriatelpay.core.parseLogTs
import com.elnotro.syriatelpay.core.parseServerCategories
import com.elnotro.syriatelpay.core.parseServerConfig
import com.elnotro.syriatelpay.core.parseSubStatus
import com.elnotro.syriatelpay.core.parseUssdResponse
import com.elnotro.syriatelpay.core.permissionAction
import com.elnotro.syriatelpay.core.plainNum
import com.elnotro.syriatelpay.core.priceSearch
import com.elnotro.syriatelpay.core.proportionalCostOld
import com.elnotro.syriatelpay.core.shouldSync
import com.elnotro.syriatelpay.core.subscriptionErrorAr
import com.elnotro.syriatelpay.core.syriatelLegacyToOld
import com.elnotro.syriatelpay.core.transferGate
import com.elnotro.syriatelpay.core.unitsSearch
import com.elnotro.syriatelpay.core.ussdAmountForCarrier
import com.elnotro.syriatelpay.core.withinOneEdit
import com.elnotro.syriatelpay.data.AppDb
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.FavoriteEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import com.elnotro.syriatelpay.data.Seeds
import com.elnotro.syriatelpay.data.Settings
import com.elnotro.syriatelpay.net.SubscriptionApi
import com.elnotro.syriatelpay.ussd.UssdEngine
import com.elnotro.syriatelpay.ussd.UssdOutcome
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Converts each item's price "p" from the legacy Syriatel value to the old one.
 *  Blank or unparsable input is returned unchanged. */
internal fun convertItemsJsonToOld(itemsJson: String?): String? {
    if (itemsJson.isNullOrBlank()) return itemsJson
    return try {
        val arr = JSONArray(itemsJson)
        for (i in 0 until arr.length()) {
            // Entries that aren't objects, and items whose "p" isn't a number, are left untouched.
            val obj = arr.optJSONObject(i) ?: continue
            val p = obj.optString("p").toDoubleOrNull() ?: continue
            obj.put("p", plainNum(syriatelLegacyToOld(p)))
        }
        // The objects were changed in place, so serializing arr carries the new prices.
        arr.toString()
    } catch (e: Exception) { itemsJson }
}

/*
 * Holds the app's shared UI state as Compose snapshot state, seeded from persisted Settings and
 * from list flows of the database DAO. Those lists are turned into eagerly started StateFlows in
 * the supplied scope, so each reads as an empty list until the database first emits. Permission
 * checks go through ensurePermissions, which starts a system request via ResultHub and then either
 * runs the granted callback or shows help. Transfers are gated by the subscription state and
 * server config, which applyServerStatus replaces and writes back to settings.
 */
/**
 * Compose-aware state holder. Every mutation persists to [Settings] immediately.
 * The context is kept for the object's whole lifetime; it backs Settings, the database and the
 * Vibrator lookup.
 */
@SuppressLint("StaticFieldLeak", "MissingPermission")
class AppState(val context: Context, val scope: CoroutineScope) {
    // guards against starting a second assistant transfer while one is running
    internal var assistantTransferBusy = false

    /**
     * The DAO is the single source for every list flow below.
     */
    val dao = AppDb.get(context).dao()
    val settings = Settings(context)
    val hub = ResultHub()

    /**
     * SharingStarted.Eagerly begins collecting as soon as AppState is built and keeps the latest
     * list for as long as the scope lives.
     */
    val customers = dao.customersFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())
    val operations = dao.operationsFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())
    val categories = dao.categoriesFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())
    val profiles = dao.profilesFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())
    val payments = dao.paymentsFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())
    val favorites = dao.favoritesFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * The initially selected tab index is 1, not 0.
     */
    var tab by mutableIntStateOf(1)
    var carrier by mutableStateOf(Carrier.SYRIATEL)
    var carrierManual by mutableStateOf(false)
    var payKindPreset by mutableStateOf<String?>(null)

    // ── نظام الأذونات ───────────────────────────
    var showPermissionHelp by mutableStateOf(false)
    var permissionHelpKind by mutableStateOf("call")

    /** هل يجب إظهار سبب طلب هذا الإذن؟ */
    var shouldShowRationale: (String) -> Boolean = { false }

    /** يطلب الأذونات المفقودة من قائمة؛ وإن كان الإذن محظوراً تُعرض نافذة الشرح. */
    fun ensurePermissions(permissions: List<String>, helpKind: String, onGranted: () -> Unit): Boolean {
        // Only permissions not yet granted are requested, so partially granted lists ask only for
        // the rest.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        // Returns true synchronously when nothing is missing; onGranted is not called in that
        // case, so callers act on the return value themselves.
        if (missing.isEmpty()) return true
        showToast("رح يظهر طلب إذن من النظام — اضغط «سماح» حتى يكمل التطبيق", durationMs = 4500L)
        // علّم كل إذن مفقود أنه "طُلب"
        missing.forEach { settings.markPermissionRequested(it) }
        // A permission counts as granted if the result map reports true or a fresh
        // checkSelfPermission passes; onGranted runs only when every missing permission qualifies.
        hub.requestPermissions(missing.toTypedArray()) { result ->
            if (missing.all { result[it] == true || ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
                // Bumping uiTick makes composables that read it recompose after the grant.
                uiTick++
                onGranted()
            } else {
                // A permission is treated as blocked when permissionAction, given that
                // permission's rationale flag, returns OPEN_SETTINGS; one blocked permission is
                // enough to show the help dialog instead of a retry toast.
                val blocked = missing.any { perm ->
                    permissionAction(
                        false,
                        shouldShowRationale(perm),
                        true,
                        true
                    ) == PermissionAction.OPEN_SETTINGS
                }
                if (blocked) {
                    permissionHelpKind = helpKind
                    showPermissionHelp = true
                } else {
                    showToast("ما انمنح الإذن. اضغط الزر مرة تانية واختر «سماح» من نافذة النظام", true, 5000)
                }
            }
        }
        // False means a request is pending and the outcome arrives later through the callback.
        return false
    }
    /**
     * Both wrappers share the "call" help kind, so a blocked phone-state permission shows the same
     * help as a blocked call permission.
     */
    fun ensureCallPermissions(onGranted: () -> Unit): Boolean =
        ensurePermissions(listOf(Manifest.permission.CALL_PHONE), "call", onGranted)
    fun ensurePhoneStatePermission(onGranted: () -> Unit): Boolean =
        ensurePermissions(listOf(Manifest.permission.READ_PHONE_STATE), "call", onGranted)

    var dark by mutableStateOf(settings.darkMode)
    var busy by mutableStateOf(false)
    var sharedText by mutableStateOf<String?>(null)

    var themeTick by mutableIntStateOf(0)

    /** Stable per-device code, from ANDROID_ID or a stored fallback seed. */
    val deviceCode: String by lazy {
        // Any exception from the secure settings lookup is treated like a missing id.
        val androidId = try {
            Secure.getString(context.contentResolver, Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        }
        // When ANDROID_ID is unusable the stored fallback seed is hashed instead, so the code
        // stays the same across calls; lazy computes it once, on first access.
        val source = if (isUsableAndroidId(androidId)) androidId!! else settings.deviceFallbackSeed()
        deviceCodeFromAndroidId(source)
    }

    // ── Subscription system ────
    var subState by mutableStateOf(SubState.fromJson(settings.subStateJson)); private set
    /**
     * Both values are rebuilt from stored JSON at construction and only this class can reassign
     * them.
     */
    var subConfig by mutableStateOf(ServerConfig.fromJson(settings.subConfigJson)); private set
    var subBusy by mutableStateOf(false); private set
    /** Whether the current subscription state allows a transfer right now. */
    fun subscriptionGate(): GateDecision =
        transferGate(subState, subConfig.graceDays, System.currentTimeMillis())

    /** Shows the subscription lock screen. */
    var showSubscriptionLock by mutableStateOf(false)
    /** Settings section requested to be opened, if any. */
    var settingsSectionRequest by mutableStateOf<String?>(null)
    /** The assistant is open over the shell (its top-bar button). */
    var assistantOpen by mutableStateOf(false)

    /**
     * Returns true if a transfer may proceed; otherwise shows the subscription lock screen
     * and vibrates.
     */
    fun ensureTransferAllowed(): Boolean {
        // The gate is evaluated against the current clock and the config's grace days on every
        // call.
        val gate = subscriptionGate()
        if (gate.allowed) return true
        showSubscriptionLock = true
        vibrate(longArrayOf(0, 45, 25, 45))
        return false
    }

    /**
     * Persisting after every change keeps the stored JSON in step with subState, since
     * construction reads it back.
     */
    private fun persistSubState() { settings.subStateJson = subState.toJson() }

    /** Applies a status answer from the server; returns false if it could not be parsed. */
    private fun applyServerStatus(json: JSONObject): Boolean {
        // Parsing carries over the existing trialUsed flag and the config's trial limit; on a null
        // result the current state is left untouched.
        val state = parseSubStatus(json, System.currentTimeMillis(), subState.trialUsed, subConfig.trialLimit)
            ?: return false
        // Order matters: the state is replaced, then saved, then uiTick is bumped so readers see
        // the saved value.
        subState = state
        persistSubState()
        uiTick++
        return true
    }

    /**
     * Flag for showing a PIN prompt before revealing hidden content.
     */
    var revealPinPrompt by mutableStateOf(false)

    /*
     * Keeps the app's subscription state in step with the subscription server. Coroutines run on the
     * state's scope, and each network call moves to the IO dispatcher. refreshSubscription and
     * updateCategoriesManual share the subBusy flag, so the two never run at the same time, and both
     * bump uiTick when they finish. A refresh loads the config first, then the status (recovering the
     * registration when it has to), then the categories. onTransferExecuted updates the local transfer
     * count and fetches the status again in the background.
     */

    /**
     * Counts one executed transfer. When the subscription state changes, it is
     * persisted and the server status is fetched again.
     */
    fun onTransferExecuted() {
        val next = countExecutedTransfer(subState, subConfig.graceDays, System.currentTimeMillis())
        // An unchanged state returns early, which skips persisting, the uiTick bump and the status
        // fetch.
        if (next == subState) return
        subState = next
        persistSubState()
        uiTick++
        scope.launch {
            val res = withContext(Dispatchers.IO) { fetchSubscriptionStatus(this@AppState) }
            // Only an Ok result is applied; an error is ignored here because the new local state
            // is already saved.
            if (res is SubscriptionApi.Result.Ok) applyServerStatus(res.json)
        }
    }

    /**
     * App-launch sync: runs when the status sync is due, the gate denies access or
     * is in grace, or when the categories sync is due (which then forces categories).
     */
    fun syncSubscriptionOnLaunch() {
        val now = System.currentTimeMillis()
        val gate = subscriptionGate()
        // A denied gate or a grace state makes the status due whatever the last sync time, so such
        // a device checks the server on every launch.
        val statusDue = shouldSync(settings.subLastSyncMs, now) || !gate.allowed ||
            (gate.reason == GateReason.ACTIVE_GRACE)
        val catsDue = shouldSync(settings.subLastCategoriesSyncMs, now)
        if (statusDue || catsDue) refreshSubscription(forceCategories = catsDue)
    }

    fun refreshSubscription(forceCategories: Boolean = false, onDone: (String?) -> Unit = {}) {
        // A call made while busy completes at once with a null error and does no work.
        if (subBusy) { onDone(null); return }
        subBusy = true
        scope.launch {
            var err: String? = null
            try {
                val cfgRes = withContext(Dispatchers.IO) { fetchSubscriptionConfig() }
                if (cfgRes is SubscriptionApi.Result.Ok) {
                    parseServerConfig(cfgRes.json)?.let { cfg ->
                        subConfig = cfg
                        settings.subConfigJson = cfg.toJson()
                        // Keep the cached trial limit in step with the server's,
                        // unless the subscription is ACTIVE.
                        if (subState.trialLimit != cfg.trialLimit && subState.status != SubStatus.ACTIVE) {
                            subState = subState.copy(trialLimit = cfg.trialLimit); persistSubState()
                        }
                    }
                }
                val statusRes = withContext(Dispatchers.IO) { fetchSubscriptionStatus(this@AppState) }
                val finalRes = if (statusRes is SubscriptionApi.Result.Err &&
                    !statusRes.network && subState.registered
                ) {
                    // A registered device got a non-network error: try to recover
                    // the registration.
                    withContext(Dispatchers.IO) { registerSubscription(this@AppState) }
                } else {
                    statusRes
                }
                err = when (finalRes) {
                    is SubscriptionApi.Result.Ok -> {
                        val synced = applyServerStatus(finalRes.json)
                        // subLastSyncMs moves forward only when applyServerStatus reports success,
                        // so a failed apply leaves the status sync due on the next launch.
                        if (synced) settings.subLastSyncMs = System.currentTimeMillis()
                        null
                    }
                    is SubscriptionApi.Result.Err -> finalRes.messageAr
                }
                // Categories sync after the status round-trip, when forced, outdated or due.
                if (forceCategories || subConfig.categoriesVersion > settings.subCategoriesVersion ||
                    shouldSync(settings.subLastCategoriesSyncMs, System.currentTimeMillis())
                ) {
                    val (cOk, cErr) = syncCategoriesInternal()
                    // A status error takes priority; a categories error is reported only when the
                    // status step gave none.
                    if (!cOk) err = err ?: cErr
                }
            } catch (_: Throwable) {
                // Any thrown failure is reported as a network error, unless a message was already
                // set.
                if (err == null) err = subscriptionErrorAr("network", null)
            } finally {
                // The finally block clears subBusy and calls onDone even after an exception, so
                // the busy flag cannot stay set.
                subBusy = false
                uiTick++
                onDone(err)
            }
        }
    }

    /** Manual categories update: refreshes the server config, then downloads the categories. */
    fun updateCategoriesManual(onDone: (Boolean, String?) -> Unit) {
        // While another sync holds subBusy, this call reports failure with an in-progress message.
        if (subBusy) { onDone(false, "جارٍ التحديث…"); return }
        subBusy = true
        scope.launch {
            try {
                // Here the config comes from fetchManualConfig and the trial limit is not
                // reconciled; a failed or unparsable config keeps the previous subConfig.
                val cfgRes = withContext(Dispatchers.IO) { fetchManualConfig() }
                if (cfgRes is SubscriptionApi.Result.Ok) {
                    parseServerConfig(cfgRes.json)?.let {
                        subConfig = it; settings.subConfigJson = it.toJson()
                    }
                }
                val (ok, msg) = syncCategoriesInternal()
                onDone(ok, msg)
            } catch (_: Throwable) {
                onDone(false, subscriptionErrorAr("network", null))
            } finally {
                // subBusy is cleared only after onDone has run, so a sync started from inside
                // onDone is refused.
                subBusy = false
                uiTick++
            }
        }
    }

    /*
     * AppState holds Compose-observable app state backed by a Settings store and a DAO, and runs
     * subscription server calls on the given coroutine scope. Category sync fetches a reply on the IO
     * dispatcher, parses it, stops unless the server version is newer, merges it with local rows,
     * rewrites only the UNITS rows of the carriers sent, then saves the version. Activation normalizes
     * and validates input, refuses overlapping requests through subBusy, applies the server status and
     * reports through the callback. State changes end with uiTick++.
     */

    /**
     * Returns a success flag with a user-facing Arabic message, and every failure path returns
     * before any row or version is changed, so existing categories stay as they are.
     */
    private suspend fun syncCategoriesInternal(): Pair<Boolean, String> {
        val current = settings.subCategoriesVersion
        val r = withContext(Dispatchers.IO) { fetchCategories(current) }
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
                val r = withContext(Dispatchers.IO) { activateSubscriptionResult(phone, code) }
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
    // ── Currency scale (القديمة/الجديدة) ─
    var currencyScale: CurrencyScale by mutableStateOf(
        when (settings.currencyScale) {
            "NEW" -> CurrencyScale.NEW
            "BOTH" -> CurrencyScale.BOTH
            else -> CurrencyScale.OLD
        }
    )
    fun updateCurrencyScale(scale: CurrencyScale) {
        currencyScale = scale
        settings.currencyScale = scale.name
        uiTick++
    }
    val currencyLabel: String get() = currencyLabelAr(currencyScale)

    /*
     * Holds the app's UI-facing state as Compose state, loading initial values from Settings and
     * writing changes back through Settings. Money and carrier balances are stored in old-SYP units
     * and converted through currencyScale for input fields and display text, with hideMoney masking
     * the display text. Memory notes and own numbers are round-tripped as JSON arrays held in
     * Settings. Toasts clear themselves after a delay on the injected scope, and io
     * runs background work on the IO dispatcher without reporting failures.
     */

    // ---- persisted state surfaced to the UI ----
    var ownerName by mutableStateOf(settings.ownerName)
        private set
    /**
     * Trims, then keeps at most 40 characters, and persists that cleaned value: "  Sami  " becomes
     * "Sami".
     */
    fun updateOwnerName(name: String) { ownerName = name.trim().take(40); settings.ownerName = ownerName }
    /**
     * Empty when no name is set, otherwise an Arabic address phrase followed by the name.
     */
    val ownerSuffix: String get() = if (ownerName.isBlank()) "" else "يا $ownerName"
    /** Private memory store. Loaded once; every mutation persists immediately. */
    private val memoryNotesState = mutableStateOf(loadMemoryNotes())
    var memoryNotes: List<MemoryNote>
        get() = memoryNotesState.value
        private set(v) { memoryNotesState.value = v }

    /**
     * Entries that are not objects or whose trimmed text is blank are skipped, a missing id falls
     * back to the array index, and any parse failure yields an empty list.
     */
    private fun loadMemoryNotes(): List<MemoryNote> = try {
        val arr = JSONArray(settings.memoryNotesJson)
        (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            val t = o.optString("text").trim()
            if (t.isBlank()) null
            else MemoryNote(o.optLong("id", it.toLong()), t, o.optLong("ts"))
        }
    } catch (_: Exception) { emptyList() }

    /**
     * Rewrites the whole array on every change instead of patching single entries.
     */
    private fun saveMemoryNotes() {
        val arr = JSONArray()
        memoryNotes.forEach {
            arr.put(JSONObject().put("id", it.id).put("text", it.text).put("ts", it.ts))
        }
        settings.memoryNotesJson = arr.toString()
    }

    /** Adds a note text; trims, dedups case-insensitively and truncates at 500. Returns false if rejected. */
    fun addMemoryNote(text: String): Boolean {
        val clean = text.trim().take(500)
        // The length check runs after trimming, so "  hi " becomes "hi" (2 characters) and is
        // rejected.
        if (clean.length < 3) return false
        if (memoryNotes.any { it.text.equals(clean, ignoreCase = true) }) return false
        // Id and timestamp both come from the clock, read in two separate calls.
        memoryNotes = memoryNotes + MemoryNote(System.currentTimeMillis(), clean, System.currentTimeMillis())
        saveMemoryNotes()
        return true
    }

    fun editMemoryNote(id: Long, text: String) {
        val clean = text.trim().take(500)
        // Unlike add, editing checks neither the 3-character minimum nor duplicates; an unknown id
        // still saves the unchanged list.
        if (clean.isBlank()) return
        memoryNotes = memoryNotes.map { if (it.id == id) it.copy(text = clean) else it }
        saveMemoryNotes()
    }

    fun deleteMemoryNote(id: Long) {
        // Deleting an id that is absent leaves the list as it was but still saves it.
        memoryNotes = memoryNotes.filter { it.id != id }
        saveMemoryNotes()
    }

    /**
     * Local scoring of all notes against the question. Each token matches by
     * containment or by edit-distance ≤ 1 (for words of 4+ letters). Returns notes
     * with score ≥ 1, sorted desc. Pure Kotlin, no I/O.
     */
    fun searchMemory(question: String): List<MemoryNote> {
        // Common Arabic question words are dropped so they cannot match every note.
        val stop = setOf("شو", "كم", "قديش", "عندي", "عني", "في", "من", "على", "الى", "هل", "ما", "مين", "ايمت", "كيف")
        // Tokens shorter than 3 characters are discarded; if nothing is left, no note can score.
        val toks = normalizeAssistantText(question).split(" ").filter { it.length >= 3 && it !in stop }
        if (toks.isEmpty()) return emptyList()
        return memoryNotes.map { n ->
            val nt = normalizeAssistantText(n.text)
            // Each token adds at most one point, so the score runs from 0 to the token count: with
            // 3 tokens, two of which appear in the note, the score is 2.
            val s = toks.count { t -> nt.contains(t) || nt.split(" ").any { w -> w.length >= 4 && t.length >= 4 && withinOneEdit(w, t) } }
            n to s
        }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
    }

    /** Pending dashboard import (raw paste + parsed transactions). */
    private val pendingImportState = mutableStateOf<ParsedImport?>(null)
    /**
     * The parsed result and the raw paste are held separately in memory and are not persisted.
     */
    var pendingImport: ParsedImport?
        get() = pendingImportState.value
        set(v) { pendingImportState.value = v }
    private val pendingImportRawState = mutableStateOf<String?>(null)
    var pendingImportRaw: String?
        get() = pendingImportRawState.value
        set(v) { pendingImportRawState.value = v }/** Prices+costs are stored in old-SYP storage units; convert to the display currency. */
    /**
     * Produces a plain number string for an input field in the display currency; moneyFromInput
     * converts typed values back to storage units.
     */
    fun moneyInput(vOld: Double) = plainNum(moneyFromOld(vOld, currencyScale))
    fun moneyFromInput(vDisplay: Double) = moneyToOld(vDisplay, currencyScale)

    /** Carrier balances are also stored in old-SYP → same scale path as prices. */
    fun balanceFromInput(vDisplay: Double) = moneyToOld(vDisplay, currencyScale)
    fun balanceInput(vOld: Double) = plainNum(moneyFromOld(vOld, currencyScale))

    /**
     * Masked whenever hideMoney is set, unlike moneyPlain and unitsText.
     */
    fun money(v: Double): String = if (hideMoney) "••••" else fmtMoneyOld(v, currencyScale)

    fun unitsText(v: Double): String = fmtBalanceOld(v, currencyScale)

    /**
     * Same masking rule as money, applied to the balance formatter.
     */
    fun balanceText(v: Double): String = if (hideMoney) "••••" else unitsText(v)

    /** Own phone numbers as (phone, label) pairs; entries without a phone are skipped. */
    fun ownNumbers(): List<Pair<String, String>> = try {
        // A non-object entry makes getJSONObject throw, and the catch then returns an empty list
        // for every entry.
        val arr = JSONArray(settings.ownNumbersJson)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            o.optString("phone") to o.optString("label")
        }.filter { it.first.isNotBlank() }
    } catch (_: Throwable) { emptyList() }

    fun saveOwnNumbers(list: List<Pair<String, String>>) {
        val arr = JSONArray()
        list.forEach { (phone, label) ->
            arr.put(JSONObject().put("phone", phone).put("label", label))
        }
        settings.ownNumbersJson = arr.toString()
        // The tick forces Compose to re-read settings, since this list lives only in Settings JSON
        // and not in state.
        uiTick++
    }

    /**
     * The order is fixed to Syriatel then MTN, each kept only when its section key is enabled.
     */
    fun enabledCarriers(): List<Carrier> =
        listOf(Carrier.SYRIATEL, Carrier.MTN).filter { showSection(if (it == Carrier.MTN) "mtn" else "syriatel") }

    fun moneyPlain(v: Double, withLabel: Boolean = false): String = fmtMoneyOld(v, currencyScale, withLabel)

    /** PIN-gated reveal of profit & balance. */
    var hideMoney by mutableStateOf(settings.hideMoney)

    /**
     * The toast text; showToast sets it, and a timed job clears it back to null.
     */
    var toast by mutableStateOf<String?>(null)
    var toastError by mutableStateOf(false)

    /** Bumped on explicit settings mutations so Compose re-reads [settings]
     *  even when the value returned by the getter compares equal (e.g.
     *  a position change on an otherwise-empty list). */
    var uiTick by mutableStateOf(0)

    /** Biometric reveal hook. */
    var biometricReveal: (() -> Unit)? = null

    /**
     * Clears the prompt as part of the reveal so the PIN dialog closes.
     */
    fun revealMoney() { hideMoney = false; settings.hideMoney = false; revealPinPrompt = false; showToast("تم إظهار الأرباح والأرصدة") }

    /**
     * Hiding takes effect at once, but revealing only raises the prompt and waits for revealMoney.
     */
    fun toggleHideMoney() {
        if (!hideMoney) { hideMoney = true; settings.hideMoney = true; showToast("تم إخفاء الأرباح والأرصدة") }
        else { revealPinPrompt = true }
    }

    /** True iff [key] is enabled in settings. */
    fun showSection(key: String): Boolean = settings.showSection(key)
    /**
     * The timer of the latest toast, kept so a newer toast can cancel it.
     */
    private var toastJob: Job? = null

    fun updateBalanceFromResponse(carrier: Carrier, kind: String, response: String, source: String): Boolean {
        // A failed USSD reply is searched for a remaining balance, while other replies use the
        // general balance extractor.
        val bal = if (parseUssdResponse(response) == UssdStatus.FAILED) {
            extractRemainingBalance(response)
        } else {
            extractBalance(response)
        } ?: return false
        settings.setBalance(carrier.name, kind, bal, source)
        uiTick++
        return true
    }

    fun showToast(msg: String, error: Boolean = false, durationMs: Long = 3000) {
        toast = msg
        toastError = error
        // Cancelling first keeps an older timer from clearing a newer toast: toast A at 0 s and B
        // at 2 s leaves B visible until 5 s.
        toastJob?.cancel()
        toastJob = scope.launch { delay(durationMs); toast = null }
    }

    // ---- Immersive reactions ----
    /** Short haptic tick (best-effort; no-op if unavailable). */
    fun vibrate(pattern: LongArray = longArrayOf(0, 18)) {
        try {
            // The default pattern waits 0 ms and then vibrates for 18 ms; -1 means the pattern
            // does not repeat.
            val v = context.getSystemService(Vibrator::class.java) ?: return
            // VibrationEffect is only available from API 26, so older devices use the deprecated
            // long-array call.
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION") v.vibrate(pattern, -1)
            }
        } catch (_: Exception) {}
    }

    fun io(block: suspend () -> Unit) {
        // runCatching discards any failure, and nothing is returned to the caller.
        scope.launch(Dispatchers.IO) { runCatching { block() } }
    }

    /*
     * Prepares stored data at startup. seedIfNeeded fills empty category and profile tables from
     * Seeds, deletes or renames some entries, runs the migration steps and then marks the data as
     * seeded. migrateCurrencyV23 rewrites SYRIATEL amounts in categories, operations, favorites and
     * the purchase cost, and a settings flag limits it to a single run.
     */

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
        // For example, units 5000 with paid 300 gives 0.06 and is converted, while paid 600 gives 0.12
        // and is kept; zero units skip the division.
        settings.purchaseCost("SYRIATEL")?.let { (units, paid) ->
            // Convert only the second value, and only when it is under a tenth of the first.
            if (units > 0.0 && paid / units < 0.1) {
                settings.setPurchaseCost("SYRIATEL", units, syriatelLegacyToOld(paid))
            }
        }
        // The flag is set only at the end, so a failure earlier leaves it unset and the next call
        // runs the whole migration again.
        settings.currencyMigratedV23 = true
        uiTick++
    }

    /*
     * Runs one-time data migrations over MTN and SYRIATEL pricing data and answers profile and
     * category lookups for the UI. Migrations read categories, operations and favorites through
     * AppDao, write the changed rows back, and increment uiTick so observers refresh.
     * migrateMtnCurrencyV29 is guarded by a settings flag and calls normalizeCategoriesV32 before it
     * rescales operations. The lookups read the in-memory profiles and categories values, not the DAO.
     */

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

    /*
     * Holds the Compose-observable UI state and runs USSD operations for each carrier: balance checks,
     * operation lookups and transfer planning. Per-carrier secrets from Settings are put into profile
     * templates by renderCode and renderBalanceCode. executeUssd dials the result on that carrier's
     * SIM slot and masks the same secrets in the reply. balanceBusyKey is one shared lock:
     * balanceInquiry and operationInquiry both refuse to start while it is non-null, and both set it
     * before launching their coroutine. Results reach the UI through ussdDialog, toast and uiTick,
     * or through the caller's onDone callback.
     */

    // ui data
    var balanceBusyKey by mutableStateOf<String?>(null) // تخزين الشركة قيد الاستعلام لمنع تداخل عمليات الرصيد
    /**
     * Non-null means a result dialog should show; balanceInquiry fills it with the masked reply,
     * the rendered code, the SIM slot and the carrier name.
     */
    var ussdDialog by mutableStateOf<UssdDialogData?>(null)

    /**
     * customers is read through .value on each lookup, so lookups see the latest list without
     * collecting the flow. Normalizes the input first, so differently formatted numbers match the stored tel; returns
     * the first match or null.
     */
    fun customerByPhone(phone: String): CustomerEntity? {
        val np = normalizeSyrianPhone(phone)
        return customers.value.find { it.tel == np }
    }

    // ═══════════════════════════════════════════════════════════
    //                     USSD EXECUTION
    // ═══════════════════════════════════════════════════════════

    fun secretsFor(carrier: Carrier): Triple<String, String, String> = Triple(
        settings.secret(carrier.name, "pass"),
        settings.secret(carrier.name, "dist"),
        settings.secret(carrier.name, "cashpass")
    )

    /**
     * The template is rendered with the carrier-adjusted amount. {cashpass} is replaced
     * afterwards, falling back to the main password when no cash password is set.
     */
    fun renderCode(profile: ProfileEntity, phone: String, code: String, amount: Double): String {
        val (pass, dist, _) = secretsFor(Carrier.valueOf(profile.carrier))
        return com.elnotro.syriatelpay.core.renderTemplate(
            profile.transferTemplate, pass, dist, code, phone, ussdAmountForCarrier(Carrier.valueOf(profile.carrier), amount)
        ).replace("{cashpass}", secretsFor(Carrier.valueOf(profile.carrier)).third.ifEmpty { pass })
    }

    /**
     * Balance templates get an empty code, an empty phone and a zero amount; only the secrets are
     * filled in.
     */
    fun renderBalanceCode(profile: ProfileEntity): String {
        val (pass, dist, _) = secretsFor(Carrier.valueOf(profile.carrier))
        return com.elnotro.syriatelpay.core.renderTemplate(profile.balanceTemplate, pass, dist, "", "", 0.0)
            .replace("{cashpass}", secretsFor(Carrier.valueOf(profile.carrier)).third.ifEmpty { pass })
    }

    /**
     * All three secrets are masked in the reply before it is returned, so dialogs and toasts built
     * from outcome.message do not show them.
     */
    suspend fun executeUssd(code: String, carrier: Carrier): UssdOutcome {
        val slot = settings.simSlotFor(carrier.name)
        val outcome = UssdEngine.execute(context, code, slot)
        val (pass, dist, cashpass) = secretsFor(carrier)
        return outcome.copy(message = UssdEngine.maskSecrets(outcome.message, listOf(pass, dist, cashpass)))
    }

    /**
     * Any in-flight inquiry blocks this one, not only one with the same key. A missing profile or
     * a blank balance template reports failure through onDone(false, null) without dialing.
     */
    fun balanceInquiry(carrier: Carrier, kind: String = "UNITS", onDone: (Boolean, Double?) -> Unit = { _, _ -> }, silent: Boolean = false) {
        val bKey = "${carrier.name}:$kind" // مفتاح الاستعلام لكل شركة ونوع
        if (balanceBusyKey != null) return
        if (!ensureCallPermissions { balanceInquiry(carrier, kind, onDone, silent) }) return
        val p = profileFor(carrier, kind, "RETAIL")
        if (p == null || p.balanceTemplate.isBlank()) { showToast("لا يوجد كود كشف رصيد لهذه الشركة", true); onDone(false, null); return }
        balanceBusyKey = bKey
        scope.launch {
            val code = renderBalanceCode(p)
            val outcome = executeUssd(code, carrier)
            // The lock is released as soon as the USSD call returns, before parsing, so a slow
            // parse never blocks the next inquiry.
            balanceBusyKey = null
            val updated = updateBalanceFromResponse(carrier, kind, outcome.message, "استعلام")
            val balVal = extractBalance(outcome.message)
            // حفظ آخر نتيجة رصيد للواجهة
            if (outcome.message.isNotBlank() && kind == "UNITS") {
                // Stores the formatted number when one was extracted, otherwise the first 60
                // characters of the reply. Only UNITS inquiries update the saved value.
                val shortMsg = balVal?.let { fmt(it) } ?: outcome.message.take(60)
                if (carrier == Carrier.MTN) settings.lastBalanceMtn = shortMsg else settings.lastBalanceSyriatel = shortMsg
            }
            val low = settings.lowBalanceThreshold
            // A threshold of 0 disables the warning. With a threshold of 500 and a parsed balance
            // of 320, a 5-second error toast appears.
            if (balVal != null && low > 0 && balVal < low) {
                showToast("تنبيه: الرصيد منخفض (${fmt(balVal)})", true, 5000)
            }
            uiTick++
            val parsed = parseBalanceResponse(outcome.message)
            // Silent mode skips the dialog. Success means the stored balance was updated or a
            // number was parsed.
            if (silent) { if (balVal == null) showToast("ما وصل رصيد واضح من الشركة", true); onDone(updated || balVal != null, balVal); return@launch }
            // تضمين الرصيد في عنوان النافذة
            val title = if (balVal != null)
                "كشف الرصيد: ${balanceText(balVal)} وحدة"
            else when (parsed) { UssdStatus.SUCCESS -> "كشف الرصيد"; UssdStatus.FAILED -> "تعذّر كشف الرصيد"; else -> "لم يصل رد واضح" }
            val body = outcome.message.ifBlank { "تعذّر تنفيذ الاستعلام." }
            val simSlot = settings.simSlotFor(carrier.name)
            ussdDialog = UssdDialogData(
                title = title,
                message = body,
                status = parsed,
                fallbackCode = code,
                simSlot = simSlot,
                carrier = carrier.name
            )
            onDone(updated || balVal != null, balVal)
        }
    }

    // ═══════════════════════════════════════════════════════════
    //                 OPERATION INQUIRY (السجل)
    // ═══════════════════════════════════════════════════════════

    fun operationInquiry(carrier: Carrier, opNumber: Int, onDone: (String) -> Unit) {
        // Shares the balance lock, so an operation lookup cannot overlap a balance check.
        if (balanceBusyKey != null) { onDone("⏳ في استعلام عم يتنفذ هلق، استنى يخلص أولاً."); return }
        val (pass, dist, _) = secretsFor(carrier)
        // Syriatel lookups need both the password and the distributor code; other carriers go
        // ahead without this check.
        if (carrier == Carrier.SYRIATEL && (pass.isBlank() || dist.isBlank())) {
            onDone("أدخل كلمة سر سيريتل ورمز الموزع من الإعدادات أولاً — ما نفذت شي.")
            return
        }
        if (!ensureCallPermissions { operationInquiry(carrier, opNumber, onDone) }) {
            onDone("طلبت إذن الاتصال من النظام — اضغط «سماح» وبينفذ الاستعلام فوراً.")
            return
        }
        // The lock is set here and not released in this method; runOperationInquiry receives this
        // AppState.
        balanceBusyKey = "${carrier.name}:OPINQ"
        scope.launch {
            runOperationInquiry(carrier, dist, pass, opNumber, this@AppState, onDone)
        }
    }
    // ═══════════════════════════════════════════════════════════
    //                        ASSISTANT
    // ═══════════════════════════════════════════════════════════

    fun assistantTransferPlan(carrier: Carrier, kind: String, amountOld: Double, mode: String = "PRICE"): Plan? {
        // Zero or negative amounts yield no plan.
        if (amountOld <= 0) return null
        val p = profileFor(carrier, kind, "RETAIL") ?: return null
        if (p.freeAmount) {
            // For free-amount profiles the ratio comes from the sale price and quantity. For
            // example, a price of 1100 for 1000 gives 1.1: FULL mode turns 1000 into 1100, and the
            // other mode turns 1100 back into 1000. A quantity of 0 falls back to 1.0.
            val perUnit = if (p.saleQty > 0) p.salePrice / p.saleQty else 1.0
            return if (mode == "FULL") {
                val newAmt = amountOld * perUnit
                Plan(listOf(PlanItem(amountOld, newAmt, 1)), amountOld, newAmt, 1)
            } else {
                val oldAmt = amountOld / perUnit
                Plan(listOf(PlanItem(oldAmt, amountOld, 1)), oldAmt, amountOld, 1)
            }
        }
        val cats = catsFor(carrier, kind)
        if (cats.isEmpty()) return null
        // FULL mode searches by units and takes the over result; any other mode searches by price.
        return if (mode == "FULL") unitsSearch(amountOld, cats.map { Cat(it.price, it.units) }).over
               else priceSearch(amountOld, cats.map { Cat(it.price, it.units) })
    }

    /*
     * Holds the customer and operation state flows and runs the guided transfer.
     * executeAssistantTransfer goes through a chain of checks, each of which reports a message through
     * onDone and returns, before it launches the transfer on the supplied scope. The export helpers
     * take the current flow values, map them into import-format records and serialize them into a file
     * name and JSON text pair. The assistantTransferBusy flag is shared between the entry checks and
     * the launched coroutine, which clears it when the transfer ends.
     */

    /**
     * Checks run in a fixed order: busy flag, allowance, phone and carrier, amount, profile
     * template, secrets, plan, then call permission. Every failing check calls onDone once and
     * returns without changing any state. Only the path that passes every check launches a
     * coroutine, and there runAssistantTransfer reports its text through onDone.
     */
    fun executeAssistantTransfer(
        phone: String,
        name: String,
        amountOld: Double,
        kind: String,
        mode: String,
        onDone: (String) -> Unit
    ) {
        // This check comes first, so a second request made while a transfer is running is rejected
        // before any other validation runs.
        if (assistantTransferBusy) {
            onDone("\u23f3 \u0641\u064a \u062a\u062d\u0648\u064a\u0644 \u0639\u0645 \u064a\u062a\u0646\u0641\u0630 \u0647\u0644\u0642\u060c \u0627\u0633\u062a\u0646\u0649 \u064a\u062e\u0644\u0635 \u0623\u0648\u0644\u0627\u064b.")
            return
        }
        if (!ensureTransferAllowed()) {
            onDone("\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u062a\u062d\u0648\u064a\u0644\u0627\u062a \u0627\u0644\u062a\u062c\u0631\u064a\u0628\u064a\u0629 \u0623\u0648 \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643 \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a. \u0641\u0639\u0651\u0644 \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643 \u0645\u0646 \u0642\u0633\u0645 \u00ab\u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643\u00bb \u0628\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a\u060c \u0648\u0631\u0645\u0632 \u062c\u0647\u0627\u0632\u0643: "
                    + deviceCode)
            return
        }
        // The carrier comes from the normalized number, so differently formatted inputs for the
        // same number resolve the same way. A null carrier is rejected exactly like an invalid
        // number.
        val normalized = normalizeSyrianPhone(phone)
        val carrier = carrierForPrefix(normalized)
        if (!isValidSyrianPhone(normalized) || carrier == null) {
            onDone("\u0627\u0644\u0631\u0642\u0645 " + phone
                    + " \u063a\u064a\u0631 \u0635\u062d\u064a\u062d \u0623\u0648 \u0644\u0645 \u064a\u062a\u0645 \u0627\u0644\u062a\u0639\u0631\u0641 \u0639\u0644\u0649 \u0627\u0644\u0634\u0631\u0643\u0629 \u0645\u0646 \u0628\u0627\u062f\u0626\u062a\u0647 \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a.")
            return
        }
        // Zero and negative amounts are rejected here, before any profile or secret lookup.
        if (amountOld <= 0.0) {
            onDone("\u0645\u0627 \u062d\u062f\u062f\u062a \u0645\u0628\u0644\u063a \u0627\u0644\u062a\u062d\u0648\u064a\u0644 \u2014 \u0642\u0644\u064a \u0645\u062a\u0644: \u062d\u0648\u0651\u0644 \u0662\u0660 \u062c\u062f\u064a\u062f\u0629 \u0644\u0641\u0644\u0627\u0646.")
            return
        }
        // The profile is always requested with "RETAIL" whatever the mode, and a blank transfer
        // template counts the same as having no profile.
        val profile = profileFor(carrier, kind, "RETAIL")
        if (profile == null || profile.transferTemplate.isBlank()) {
            onDone("\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u0644\u0641 \u062a\u062d\u0648\u064a\u0644 \u0644\u0647\u0630\u0647 \u0627\u0644\u062e\u062f\u0645\u0629 \u0628\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a.")
            return
        }
        // A secret is only required when the template contains its placeholder. For example, a
        // template that contains only {dist} needs a non-blank dist and ignores both passwords.
        val (pass, dist, cashPass) = secretsFor(carrier)
        val needsPass = profile.transferTemplate.contains("{pass}")
        val needsCashPass = profile.transferTemplate.contains("{cashpass}")
        val needsDist = profile.transferTemplate.contains("{dist}")
        // {cashpass} may fall back to the regular password, so only both blank is an error
        if (needsPass && pass.isBlank() || needsCashPass && cashPass.isBlank() && pass.isBlank()) {
            // The carrier label in this message is "MTN" only for Carrier.MTN; every other carrier
            // gets the second label.
            onDone("\u0623\u062f\u062e\u0644 \u0643\u0644\u0645\u0629 \u0633\u0631 "
                    + (if (carrier == Carrier.MTN) "MTN" else "\u0633\u064a\u0631\u064a\u062a\u0644")
                    + " \u0645\u0646 \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0623\u0648\u0644\u0627\u064b \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a.")
            return
        }
        if (needsDist && dist.isBlank()) {
            onDone("\u0623\u062f\u062e\u0644 \u0631\u0645\u0632 \u0627\u0644\u0645\u0648\u0632\u0639 \u0645\u0646 \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0623\u0648\u0644\u0627\u064b \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a.")
            return
        }
        // A null plan stops the transfer. With mode "FULL" the message shows the amount through
        // unitsText; with any other mode it shows it through moneyPlain.
        val plan = assistantTransferPlan(carrier, kind, amountOld, mode)
        if (plan == null) {
            onDone(
                if (mode == "FULL")
                    "\u0645\u0627 \u0642\u062f\u0631\u062a \u0643\u0648\u0651\u0646 \u0631\u0635\u064a\u062f " +
                        unitsText(amountOld) +
                        " \u0643\u0627\u0645\u0644\u0629 \u0645\u0646 \u0627\u0644\u0641\u0626\u0627\u062a \u0627\u0644\u0645\u062a\u0627\u062d\u0629 \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a."
                else
                    "\u0645\u0627 \u0642\u062f\u0631\u062a \u0643\u0648\u0651\u0646 \u0641\u0626\u0627\u062a \u0628\u0633\u0639\u0631 " +
                        moneyPlain(amountOld, true) +
                        " \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a."
            )
            return
        }
        // once the permission is granted, the whole transfer is retried from the start
        if (!ensureCallPermissions { executeAssistantTransfer(phone, name, amountOld, kind, mode, onDone) }) {
            // If the retry lambda is run later, that run calls onDone again, so the caller can
            // receive this message followed by the transfer result.
            onDone("\u0637\u0644\u0628\u062a \u0625\u0630\u0646 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0645\u0646 \u0627\u0644\u0646\u0638\u0627\u0645 \u2014 \u0627\u0636\u063a\u0637 \u00ab\u0633\u0645\u0627\u062d\u00bb \u0648\u0628\u064a\u0646\u0641\u0630 \u0627\u0644\u062a\u062d\u0648\u064a\u0644 \u0641\u0648\u0631\u0627\u064b.")
            return
        }
        // Both flags are set only after every check has passed, so the early returns above can
        // never leave them stuck as true.
        assistantTransferBusy = true
        busy = true
        scope.launch {
            try {
                runAssistantTransfer(plan, profile, normalized, carrier, kind, name, mode, amountOld, onDone)
            } finally {
                assistantTransferBusy = false
                busy = false
            }
        }
    }

    /**
     * The default ts is the current time. The output is day/month/four-digit year, and Locale.US
     * keeps Western digits whatever the device locale.
     */
    fun dateStr(ts: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(ts))

    /**
     * Uses a 24-hour clock with seconds and the same fixed locale as dateStr.
     */
    fun timeStr(ts: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ts))

    /**
     * Fields are passed to ImportedLog by position, so reordering either the entity fields or the
     * constructor parameters would silently mix up values of the same type.
     */
    fun opsAsImported(): List<ImportedLog> =
        operations.value.map {
            ImportedLog(
                it.phone, it.name, it.units, it.price, it.debt, it.note, it.dateStr, it.timeStr,
                it.failed, it.targetP, it.targetU, it.itemsJson, it.ts
            )
        }

    // suppliers are not exported as customers
    fun customersAsImported(): List<ImportedCustomer> =
        customers.value.filter { !it.isSupplier }.map { ImportedCustomer(it.name, it.tel, it.note) }

    /**
     * The first element is the file name and the second is the JSON text. Any kind other than
     * "logs" or "customers", including an unknown one, produces the full backup.
     */
    fun exportText(kind: String): Pair<String, String> =
        when (kind) {
            "logs" -> "\u0633\u062c\u0644_\u0627\u0644\u0639\u0645\u0644\u064a\u0627\u062a.json" to logsToJson(opsAsImported())
            "customers" -> "\u0642\u0627\u0626\u0645\u0629_\u0627\u0644\u0632\u0628\u0627\u0626\u0646.json" to customersToJson(customersAsImported())
            else -> "\u0646\u0633\u062e\u0629_\u0627\u062d\u062a\u064a\u0627\u0637\u064a\u0629_\u0643\u0627\u0645\u0644\u0629.json" to nativeBackupJson()
        }

    /*
     * Imports a parsed backup into the DAO-backed store in a fixed order: customers, operations,
     * Syriatel unit categories, theme, then the raw-text extras and a final category pass. Each
     * section is skipped when merging with nothing to add. When replacing, the section clears its
     * table first. It then loads the existing keys into a set so duplicates are not inserted. Settings
     * supply purchase costs and store the dark-mode flag, and each section adds one entry to the
     * returned report.
     */

    // Writes a parsed backup into the database (replacing or merging), applies the theme,
    // runs the native backup extras and returns a summary of what was imported.
    suspend fun applyImport(parsed: ParsedImport, merge: Boolean, rawText: String? = null): String {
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

        // operations (a customers list carries none, so replacing it leaves the log alone)
        if (!(parsed.logs.isEmpty() && (merge || parsed.kind == "customers"))) {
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
                    val (boughtUnits, paid) = purchase
                    proportionalCostOld(log.units, boughtUnits, paid)
                } else {
                    0.0
                }
                val status = if (log.failed) "FAILED" else "RECORDED"
                var itemsJson = log.itemsJson
                if (convert) itemsJson = convertItemsJsonToOld(itemsJson)
                val targetP = log.targetP?.let { if (convert) syriatelLegacyToOld(it) else it }
                dao.insertOperation(
                    OperationEntity(
                        ts = ts, dateStr = log.date, timeStr = log.time, carrier = carrierName,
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

    /*
     * Serializes the app's stored data into one pretty-printed JSON backup string. AppState holds the
     * settings and StateFlows of customers, categories, profiles, payments and favorites.
     * nativeBackupJson reads each flow's current value, maps every row field by field into JSON, and
     * nests those arrays and a settings object under a "native" key inside the backup built by the
     * core codec. Nothing is written back to the flows, so calls may happen in any order.
     */

    /**
     * Only reads the flows' current values when a backup is built and never emits into them.
     * Fields are copied one by one from entity properties, so a new entity field is left out of
     * the backup until it is mapped here.
     */
    fun nativeBackupJson(): String {
        // Build the base backup with the core codec; categories, profiles, accounts, payments,
        // favorites and settings are appended alongside it under "native".
        val syriatelUnitCats = catsFor(Carrier.SYRIATEL, "UNITS").associate { it.price to it.units }
        val base = JSONObject(backupToJson(customersAsImported(), opsAsImported(), syriatelUnitCats, if (dark) "dark" else "light"))
        val nativeSection = JSONObject()
        nativeSection.put(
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
        nativeSection.put(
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
        nativeSection.put(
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
        nativeSection.put(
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
        nativeSection.put("favorites", JSONArray().apply { favorites.value.forEach { f -> put(JSONObject().put("name", f.name).put("phone", f.phone).put("carrier", f.carrier).put("kind", f.kind).put("amount", f.amount).put("price", f.price).put("scheduledAt", f.scheduledAt ?: JSONObject.NULL).put("done", f.done)) } })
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
        nativeSection.put("settings", s)
        // Everything added here lives under the single "native" key, so the base codec's own keys
        // stay unchanged beside it.
        base.put("native", nativeSection)
        // Indents each nesting level by two spaces.
        return base.toString(2)
    }

    /*
     * Restores the "native" section of a JSON backup into the database and settings, one section at a
     * time: categories, profiles, accounts, payments, favorites, then settings. With merge false, each
     * section clears its rows before inserting. With merge true, rows are skipped when a composite key
     * matches a stored row or one inserted earlier in the same pass. Accounts must run before
     * payments, because payments find customer ids by normalized phone. A flag computed once from the
     * backup root decides whether Syriatel prices pass through syriatelLegacyToOld.
     */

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
                currencyScale = when (sc) { "NEW" -> CurrencyScale.NEW; "BOTH" -> CurrencyScale.BOTH; else -> CurrencyScale.OLD }
            }
            // اسم صاحب المحل (يُقرأ من النسخة وإلا يُبقى الحالي)
            s.optString("ownerName").takeIf { it.isNotBlank() }?.let {
                // A blank or missing owner name keeps the current one.
                ownerName = it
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
            themeTick++
        }
        // The count covers every section, favorites included, although the label names only four.
        return "بيانات إضافية (فئات الشركتين/ملفات/حسابات/دفعات): $added"
    }

    /*
     * Migrates a JSON snapshot of older local storage into the database and settings, and derives
     * per-operation cost and profit totals. The migration reads optional string fields, passes each
     * through parseImport and applyImport, and reports whether anything was stored. effectiveCost
     * prefers the carrier's stored purchase cost scaled to the operation's units, otherwise the
     * operation's own cost. profitTotals builds on it over non-failed operations. applyPurchaseCost
     * rewrites categories, profiles, settings and past operations for one carrier, then bumps uiTick.
     */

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
            // Categories first: their import replaces, which also empties customers and operations.
            obj.optString("v_db").takeIf { it.isNotBlank() }?.let { raw ->
                // v_db قائمة فئات فقط -> نُغلّفها لاستخدام مسار الاستيراد القائم
                val pi = parseImport("{\"categories\":$raw}", "backup")
                if (pi.categories?.isNotEmpty() == true) { applyImport(pi, false); did = true }
            }
            obj.optString("user_logs").takeIf { it.isNotBlank() }?.let { raw ->
                val pi = parseImport(raw, "logs")
                if (pi.logs.isNotEmpty()) { applyImport(pi, true); did = true }
            }
            obj.optString("customers").takeIf { it.isNotBlank() }?.let { raw ->
                val pi = parseImport(raw, "customers")
                if (pi.customers.isNotEmpty()) { applyImport(pi, true); did = true }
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
            .forEach { dao.updateProfile(it.copy(buyQty = units, buyPrice = price)) }

        settings.setPurchaseCost(carrier.name, units, price)
        // Failed operations keep their stored cost.
        dao.operations().filter { it.carrier == carrier.name && !it.failed }
            .forEach { dao.updateOperation(it.copy(cost = proportionalCostOld(it.units, units, price))) }
        uiTick++
    }

    /*
     * Offers two maintenance tasks: category reset and daily JSON backups. resetCategories works
     * through the DAO and the Seeds list, while autoBackupIfEnabled reads the autoBackup setting and
     * passes its work to io.
     */

    /**
     * Clearing runs before inserting, so afterwards the carrier's categories of this kind are
     * exactly the matching seed entries.
     */
    suspend fun resetCategories(carrier: Carrier, kind: String) {
        dao.clearCategories(carrier.name, kind)
        Seeds.categories()
            .filter { it.carrier == carrier.name && it.kind == kind }
            .forEach { dao.insertCategory(it) }
    }

    fun autoBackupIfEnabled() {
        if (!settings.autoBackup) return
        io {
            // Any exception from writing or pruning is caught and ignored, so a failed backup
            // never reaches the caller.
            try {
                val dir = File(context.filesDir, "backups").apply { mkdirs() }
                // The name holds only the day, so a second run on the same date overwrites that
                // day's file.
                val name = "backup-${SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())}.json"
                File(dir, name).writeText(exportText("backup").second)
                // שומר רק 7 גיבויים אחרונים
                dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(7)?.forEach { it.delete() }
            } catch (e: Exception) {
            }
        }
    }

    data class MemoryNote(val id: Long, val text: String, val ts: Long)

    data class ProfitTotals(
        val sales: Double,
        val cost: Double,
        val net: Double?,
        val unknownOps: Int,
    )

    /**
     * Only title, message and status are required; the other fields default to null, zero or an
     * empty string.
     */
    data class UssdDialogData(
        val title: String,
        val message: String,
        val status: UssdStatus,
        val receiptLines: List<Pair<String, String>>? = null,
        val fallbackCode: String? = null,
        val simSlot: Int = 0,
        val operationId: Long? = null,
        val carrier: String = "",
    )
}
