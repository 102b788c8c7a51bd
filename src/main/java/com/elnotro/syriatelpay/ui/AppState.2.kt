/*
 * Holds the app's shared UI state as Compose snapshot state, seeded from persisted Settings and
 * from list flows of the database DAO. Those lists are turned into eagerly started StateFlows in
 * the supplied scope, so each reads as an empty list until the database first emits. Permission
 * checks go through ensurePermissions, which starts a system request via ResultHub and then either
 * runs the granted callback or shows help. Transfers are gated by the subscription state and
 * server config, which applyServerStatus replaces and writes back to settings.
 */
package com.elnotro.syriatelpay.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings.Secure
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.CurrencyScale
import com.elnotro.syriatelpay.core.GateDecision
import com.elnotro.syriatelpay.core.PermissionAction
import com.elnotro.syriatelpay.core.ServerConfig
import com.elnotro.syriatelpay.core.SubState
import com.elnotro.syriatelpay.core.deviceCodeFromAndroidId
import com.elnotro.syriatelpay.core.isUsableAndroidId
import com.elnotro.syriatelpay.core.parseSubStatus
import com.elnotro.syriatelpay.core.permissionAction
import com.elnotro.syriatelpay.core.transferGate
import com.elnotro.syriatelpay.data.AppDb
import com.elnotro.syriatelpay.data.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

class AppState(val context: Context, val scope: CoroutineScope) {
    internal var assistantTransferBusy = false
    private var biometricReveal: (() -> Unit)? = null

    /**
     * The DAO is the single source for every list flow below.
     */
    val dao = AppDb.get(context).dao()
    val settings = Settings(context)
    val hub = ResultHub()
    var ussdDialog by mutableStateOf<UssdDialogData?>(null)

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
        showToast("رح يظهر طلب إذن من النظام — اضغط «سماح» حتى يكمل التطبيق", ms = 4500L)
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
    var toast by mutableStateOf<String?>(null)
    var toastError by mutableStateOf(false)
    /**
     * Holds the current toast's job so a newer toast can replace it.
     */
    private var toastJob: Job? = null
    var busy by mutableStateOf(false)
    var balanceBusyKey by mutableStateOf<String?>(null)
    var sharedText by mutableStateOf<String?>(null)

    var themeTick by mutableIntStateOf(0)
    var uiTick by mutableIntStateOf(0)
    var hideMoney by mutableStateOf(settings.hideMoney)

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

    // ── Currency scale (القديمة/الجديدة) ─
    var currencyScale by mutableStateOf(
        when (settings.currencyScale) {
            "NEW" -> CurrencyScale.NEW
            "BOTH" -> CurrencyScale.BOTH
            else -> CurrencyScale.OLD
        }
    )
    /**
     * Starts from the stored owner name and may stay null.
     */
    var ownerName by mutableStateOf<String?>(settings.ownerName)
    /**
     * Notes are loaded once at construction.
     */
    var memoryNotes by mutableStateOf(loadMemoryNotes())
    var pendingImport by mutableStateOf<String?>(null)
    var pendingImportRaw by mutableStateOf<String?>(null)

    /**
     * Flag for showing a PIN prompt before revealing hidden content.
     */
    var revealPinPrompt by mutableStateOf(false)
}
