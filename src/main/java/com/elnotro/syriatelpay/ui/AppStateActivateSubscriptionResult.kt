/*
 * Passes this state's deviceCode, with phone and code, to SubscriptionApi.activate and returns its
 * Result.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.net.SubscriptionApi

internal fun AppState.activateSubscriptionResult(phone: String, code: String): SubscriptionApi.Result = SubscriptionApi.activate(deviceCode, phone, code)
