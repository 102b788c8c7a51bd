/*
 * Stores the local subscription state and converts it to and from JSON. toJson writes the status
 * by its enum name and a missing expiry as JSON null, and fromJson reads them back into the same
 * fields while repairing bad values.
 */
package com.elnotro.syriatelpay.core

import org.json.JSONObject

/**
 * حالة الاشتراك المخزّنة محلياً بصيغة json.
 */
data class SubState(
  val status: SubStatus = SubStatus.UNKNOWN,
  val trialUsed: Int = 0,
  val trialLimit: Int = SubscriptionServer.DEFAULT_TRIAL_LIMIT,
  val expiresAtMs: Long? = null,
  val plan: String = "",
  val lastCheckedMs: Long = 0L,
  val registered: Boolean = false,
) {
  /** تسلسل json متوافق مع fromJson. */
  fun toJson(): String = JSONObject()
    .put("status", status.name)
    .put("trialUsed", trialUsed)
    .put("trialLimit", trialLimit)
    .put("expiresAtMs", expiresAtMs ?: JSONObject.NULL)
    .put("plan", plan)
    .put("lastCheckedMs", lastCheckedMs)
    .put("registered", registered)
    .toString()

  companion object {
    fun fromJson(raw: String?): SubState {
      if (raw.isNullOrBlank()) return SubState()
      return try {
        val o = JSONObject(raw)
        // An unrecognised status name makes valueOf throw, so it is mapped to UNKNOWN instead of
        // discarding the whole state.
        val status = try { SubStatus.valueOf(o.optString("status", SubStatus.UNKNOWN.name)) } catch (_: Exception) { SubStatus.UNKNOWN }
        // قيم غير موجبة تعني عدم وجود تاريخ انتهاء
        val exp = if (o.isNull("expiresAtMs")) null else o.optLong("expiresAtMs").takeIf { it > 0 }
        // A negative trialUsed is clamped, so -3 becomes 0. A trialLimit of 0 or less falls back
        // to DEFAULT_TRIAL_LIMIT, which is 5.
        SubState(
          status = status,
          trialUsed = o.optInt("trialUsed", 0).coerceAtLeast(0),
          trialLimit = o.optInt("trialLimit", SubscriptionServer.DEFAULT_TRIAL_LIMIT).let { if (it > 0) it else SubscriptionServer.DEFAULT_TRIAL_LIMIT },
          expiresAtMs = exp,
          plan = o.optString("plan"),
          lastCheckedMs = o.optLong("lastCheckedMs", 0L),
          registered = o.optBoolean("registered", false),
        )
      } catch (_: Exception) { SubState() }
    }
  }
}
