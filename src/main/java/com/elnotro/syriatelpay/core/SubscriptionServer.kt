/*
 * Holds shared subscription constants used as defaults by ServerConfig and SubState; the sync
 * throttle equals 21,600,000 ms.
 */
package com.elnotro.syriatelpay.core

/**
 * ثوابت خادم الاشتراك.
 */
object SubscriptionServer {
  const val BASE_URL = "https://subscription.example"

  /** القيم الافتراضية عند غياب إعدادات الخادم. */
  const val DEFAULT_TRIAL_LIMIT = 5
  const val DEFAULT_GRACE_DAYS = 7

  /** أقل مدة بين مزامنتين: 6 ساعات. */
  const val SYNC_THROTTLE_MS = 6L * 60L * 60_000L
}
