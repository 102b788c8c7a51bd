package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.net.SubscriptionApi

/* ── Subscription API calls ── */

internal suspend fun registerSubscription(state: AppState): SubscriptionApi.Result =
    SubscriptionApi.register(
        state.deviceCode,
        state.settings.subPhone.ifBlank { null },
    )
