/*
 * Holds server-provided settings, with defaults taken from SubscriptionServer, and converts them
 * to and from a JSON string. toJson writes every field under its own key, and fromJson reads that
 * text back through parseServerConfig.
 */
package com.elnotro.syriatelpay.core

import org.json.JSONObject

/**
 * الإعدادات القادمة من الخادم. priceText/durationText/contactText نصوص جاهزة للعرض.
 */
data class ServerConfig(
  val trialLimit: Int = SubscriptionServer.DEFAULT_TRIAL_LIMIT,
  val graceDays: Int = SubscriptionServer.DEFAULT_GRACE_DAYS,
  val priceText: String = "",
  val durationText: String = "",
  val contactText: String = "",
  val whatsappNumber: String = "",
  val categoriesVersion: Int = 0,
) {
  /** تسلسل json متوافق مع fromJson. */
  fun toJson(): String =
    JSONObject()
      .put("trialLimit", trialLimit)
      .put("graceDays", graceDays)
      .put("priceText", priceText)
      .put("durationText", durationText)
      .put("contactText", contactText)
      .put("whatsappNumber", whatsappNumber)
      .put("categoriesVersion", categoriesVersion)
      .toString()

  companion object {
    // Never throws: null, blank or malformed input, a null parse result, or any exception while
    // parsing all yield a ServerConfig with every default.
    fun fromJson(raw: String?): ServerConfig {
      return try {
        if (raw.isNullOrBlank()) ServerConfig()
        else parseServerConfig(JSONObject(raw)) ?: ServerConfig()
      } catch (_: Exception) {
        ServerConfig()
      }
    }
  }
}
