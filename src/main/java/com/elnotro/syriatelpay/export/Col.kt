package com.elnotro.syriatelpay.export

import android.graphics.Paint

/** A table column: title, width (points), and the alignment of both its header and body cells. */
internal data class Col(val title: String, val width: Float, val align: Paint.Align)

/**
 * Operation table columns, right to left: date/time, name/phone, carrier/kind, units, price and
 * status/note. The widths add up to 523, the A4 content width between the 36 and 559 margins.
 */
internal val OPS_COLS = listOf(
    Col("التاريخ", 78f, Paint.Align.RIGHT),
    Col("الزبون", 120f, Paint.Align.RIGHT),
    Col("الشركة", 72f, Paint.Align.CENTER),
    Col("الوحدات", 75f, Paint.Align.CENTER),
    Col("المبلغ", 80f, Paint.Align.CENTER),
    Col("الحالة", 98f, Paint.Align.RIGHT),
)

/** Payment table columns, right to left: date/time, type, amount and note; 523 points in all. */
internal val PAY_COLS = listOf(
    Col("التاريخ", 100f, Paint.Align.RIGHT),
    Col("النوع", 90f, Paint.Align.CENTER),
    Col("المبلغ", 110f, Paint.Align.CENTER),
    Col("ملاحظة", 223f, Paint.Align.RIGHT),
)
