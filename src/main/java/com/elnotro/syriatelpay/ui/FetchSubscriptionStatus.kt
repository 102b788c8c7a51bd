/*
 * Queries status only for registered devices; otherwise it registers and returns that result.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.net.SubscriptionApi

internal suspend fun fetchSubscriptionStatus(state: AppState): SubscriptionApi.Result =
    if (state.subState.registered) {
        SubscriptionApi.status(state.deviceCode)
    } else {
        registerSubscription(state)
    }
