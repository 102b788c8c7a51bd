/*
 * Requests categories from the subscription API, passing since through unchanged.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.net.SubscriptionApi

internal suspend fun fetchCategories(since: Int): SubscriptionApi.Result =
    SubscriptionApi.categories(since)
