/*
 * Waits ms milliseconds, then clears whatever toast the shared state holds at that time.
 */
package com.elnotro.syriatelpay.ui

import kotlinx.coroutines.delay

internal suspend fun clearToastAfter(ms: Long, state: AppState) {
    delay(ms)
    state.toast = null
}
