/*
 * Lists subscription states; UNKNOWN is SubState's default and parse fallback.
 */
package com.elnotro.syriatelpay.core

/** حالة الاشتراك كما يراها التطبيق. */
enum class SubStatus {
  TRIAL,
  ACTIVE,
  EXPIRED,
  DISABLED,
  UNKNOWN,
}
