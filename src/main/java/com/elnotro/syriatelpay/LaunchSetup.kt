/*
 * Runs launch setup while the splash is shown, then hides it. The database is seeded on the IO dispatcher,
 * then come the one-time migration, the auto backup and the subscription sync, each wrapped so
 * that its failure never stops the next step.
 */
package com.elnotro.syriatelpay

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.elnotro.syriatelpay.ui.AppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun runLaunchSetup(
    state: AppState,
    activity: FragmentActivity,
    showSplash: MutableState<Boolean>,
) {
    // I/O off main thread
    try { withContext(Dispatchers.IO) { seedDatabaseOnIo(state) } } catch (e: Throwable) {}
    // انتقال لمرة واحدة؛ عند الفشل يُعلَّم كمنجز حتى لا يتكرر
    try {
        if (!state.settings.migrationDone) runLocalStorageMigration(activity, state)
    } catch (e: Throwable) {
        try { state.settings.migrationDone = true } catch (e: Throwable) {}
    }
    try { state.autoBackupIfEnabled() } catch (e: Throwable) {}
    try { state.syncSubscriptionOnLaunch() } catch (e: Throwable) {}               // جلب اشتراك الأونلاين
    // The delay starts only after all the setup returns, so the splash lasts the setup time plus
    // 850 ms.
    delay(850)
    showSplash.value = false
}

/** Launch setup off the main thread: seeds the database and runs its one-time data migrations. */
suspend fun seedDatabaseOnIo(state: AppState) {
    state.seedIfNeeded()
}
