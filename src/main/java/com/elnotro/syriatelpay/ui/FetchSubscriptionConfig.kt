/*
 * Fetches the subscription configuration, returning SubscriptionApi.config's result as is.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.net.SubscriptionApi

internal suspend fun fetchSubscriptionConfig(): SubscriptionApi.Result =
    SubscriptionApi.config()
