/*
 * Calls SubscriptionApi.config as well, the same request as fetchSubscriptionConfig.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.net.SubscriptionApi

internal suspend fun fetchManualConfig(): SubscriptionApi.Result = SubscriptionApi.config()
