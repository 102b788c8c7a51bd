package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.net.SubscriptionApi

/**
 * يستهلك من التجربة المجانية عبر [SubscriptionApi.trialConsume] برمز هذا الجهاز.
 */
internal val AppState.trialResult: SubscriptionApi.Result get() = SubscriptionApi.trialConsume(deviceCode)
