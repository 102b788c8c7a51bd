package com.elnotro.syriatelpay.core

/**
 * نتيجة حساب الوحدات لهدف معيّن: الخطة الأقرب بالزيادة والأقرب بالنقصان (قد تكون null)،
 * وعلم tooLarge مع الحد الأعلى maxTarget.
 */
data class UnitsResult(
  val over: Plan?,
  val under: Plan?,
  val tooLarge: Boolean,
  val maxTarget: Double,
)
