/*
 * Keeps the app's subscription state in step with the subscription server. Coroutines run on a
 * main-thread scope, and each network call moves to the IO dispatcher. refreshSubscription and
 * updateCategoriesManual share the subBusy flag, so the two never run at the same time, and both
 * bump uiTick when they finish. A refresh loads the config first, then the status (recovering the
 * registration when it has to), then the categories. onTransferExecuted updates the local transfer
 * count and fetches the status again in the background.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.GateReason
import com.elnotro.syriatelpay.core.SubStatus
import com.elnotro.syriatelpay.core.countExecutedTransfer
import com.elnotro.syriatelpay.core.parseServerConfig
import com.elnotro.syriatelpay.core.shouldSync
import com.elnotro.syriatelpay.core.subscriptionErrorAr
import com.elnotro.syriatelpay.data.Settings
import com.elnotro.syriatelpay.net.SubscriptionApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState {
    val settings: Settings

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later launches still
     * run; Dispatchers.Main means the state fields are written on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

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
            val res = withContext(Dispatchers.IO) { loadStatusResult() }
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
                val cfgRes = withContext(Dispatchers.IO) { loadConfigResult() }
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
                val statusRes = withContext(Dispatchers.IO) { loadStatusResult() }
                val finalRes = if (statusRes is SubscriptionApi.Result.Err &&
                    !statusRes.network && subState.registered
                ) {
                    // A registered device got a non-network error: try to recover
                    // the registration.
                    withContext(Dispatchers.IO) { recoverRegistration(settings) }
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
                    val (_, cErr) = syncCategoriesInternal()
                    // A status error takes priority; a categories error is reported only when the
                    // status step gave none.
                    err = err ?: cErr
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
                // Here the config comes from loadConfigResultManual and the trial limit is not
                // reconciled; a failed or unparsable config keeps the previous subConfig.
                val cfgRes = withContext(Dispatchers.IO) { loadConfigResultManual() }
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

}
