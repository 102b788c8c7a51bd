package com.elnotro.syriatelpay.core

/**
 * ملخص العمليات: الأعداد والمجاميع للدين والمدفوع والفاشل، مع المتوسط.
 */
data class Summary(
  val count: Int,
  val total: Double,
  val units: Double,
  val debt: Double,
  val paid: Double,
  val debtCount: Int,
  val paidCount: Int,
  val failedCount: Int,
  val failedTotal: Double,
  val failedUnits: Double,
  val avg: Double,
)
