/*
 * Date, time and label text for exported rows: an operation's date and time come from its ts when
 * set, else from its stored dateStr/timeStr; carriers, kinds, statuses and payment types get the
 * Arabic words the app's screens use.
 */
package com.elnotro.syriatelpay.export

import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Locale.US keeps Western digits whatever the device locale. */
internal val dateFmt = SimpleDateFormat("dd/MM/yyyy", Locale.US)
internal val timeFmt = SimpleDateFormat("HH:mm", Locale.US)

internal fun todayStr(): String = dateFmt.format(Date())

internal fun opDate(op: OperationEntity): String =
    op.ts?.takeIf { it > 0 }?.let { dateFmt.format(Date(it)) } ?: op.dateStr

internal fun opTime(op: OperationEntity): String =
    op.ts?.takeIf { it > 0 }?.let { timeFmt.format(Date(it)) } ?: op.timeStr

internal fun carrierLabel(carrier: String): String = if (carrier == "MTN") "MTN" else "سيرياتل"

internal fun kindLabel(kind: String): String = if (kind == "BILLS") "لاحق الدفع" else "مسبق الدفع"

/** First match wins: failed, unconfirmed, debt, else collected (as on the Home screen). */
internal fun statusLabel(op: OperationEntity): String = when {
    op.failed -> "فاشلة"
    op.status == "UNKNOWN" -> "غير مؤكدة"
    op.debt -> "دين"
    else -> "مقبوض"
}

/** Gray, amber, red or green, in the same order as [statusLabel]. */
internal fun statusColor(op: OperationEntity): Int = when {
    op.failed -> 0xFF616161.toInt()
    op.status == "UNKNOWN" -> 0xFFB45309.toInt()
    op.debt -> 0xFFC62828.toInt()
    else -> 0xFF2E7D32.toInt()
}

internal fun paymentTypeLabel(p: PaymentEntity): String = when {
    p.isOpening -> "رصيد سابق"
    p.isPurchase -> "شراء"
    else -> "دفعة"
}
