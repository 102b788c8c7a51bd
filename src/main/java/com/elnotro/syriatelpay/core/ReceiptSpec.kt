/*
 * Maps a sale's carrier and status to the receipt's header band colour, header text colour,
 * optional stamp and footer line, and gives the fixed sizes the canvas is built from. Every status
 * helper runs the status through normalizeStatus first. That lets FAILED and UNKNOWN override the
 * carrier, while any other status, blank included, gets the carrier-based RECORDED look.
 */
package com.elnotro.syriatelpay.core

/**
 * Pure geometry + policy for the sale receipt. Kept Android-free so the
 * layout math and the success/failed/unknown rules stay plain JVM code.
 */
object ReceiptSpec {
    /**
     * WIDTH is an Int; centerX and contentWidth turn it into a Float before dividing or
     * subtracting.
     */
    const val WIDTH = 720
    const val HEADER_H = 176f
    const val STRIP_H = 12f
    const val PAD = 48f

    /**
     * 720 / 2f = 360f.
     */
    val centerX: Float get() = WIDTH / 2f

    // Header / stamp colours.
    const val DARK_TEXT = 0xFF212121.toInt()
    const val LIGHT_TEXT = 0xFFFFFFFF.toInt()
    const val SYRIATEL_BAND = 0xFFC62828.toInt()
    const val MTN_BAND = 0xFFFFC107.toInt()
    const val UNKNOWN_BAND = 0xFFF59E0B.toInt()
    const val FAILED_BAND = 0xFF757575.toInt()
    const val UNKNOWN_STAMP = "غير مؤكدة"
    const val FAILED_STAMP = "فاشلة — ما اندفعت"
    const val ROW_LINE_H = 42f
    const val ROW_PAD = 26f
    const val FOOTER_H = 64f
    const val BOTTOM_PAD = 36f
    /**
     * 720 - 48 * 2 = 624f of usable width between the side pads.
     */
    val contentWidth: Float get() = WIDTH - PAD * 2f

    /**
     * Trimming and uppercasing let " mtn " match; every other carrier counts as SyriaTel.
     */
    fun isMtn(carrier: String): Boolean = carrier.trim().uppercase() == "MTN"

    /**
     * For example, " failed " becomes "FAILED", and a blank string becomes "RECORDED", which the
     * when blocks below treat as their else branch.
     */
    fun normalizeStatus(status: String): String = status.trim().uppercase().ifBlank { "RECORDED" }

    /**
     * Status is checked before carrier, so an MTN sale with status FAILED still gets FAILED_BAND.
     */
    fun bandColor(carrier: String, status: String = "RECORDED"): Int = when (normalizeStatus(status)) {
        "FAILED" -> FAILED_BAND
        "UNKNOWN" -> UNKNOWN_BAND
        else -> if (isMtn(carrier)) MTN_BAND else SYRIATEL_BAND
    }

    /** Dark text on the MTN/UNKNOWN bands, white on the SyriaTel/FAILED bands. */
    fun headerTextColor(carrier: String, status: String = "RECORDED"): Int = when (normalizeStatus(status)) {
        "FAILED" -> LIGHT_TEXT
        "UNKNOWN" -> DARK_TEXT
        else -> if (isMtn(carrier)) DARK_TEXT else LIGHT_TEXT
    }

    /**
     * Callers must handle null, which means no stamp is drawn.
     */
    fun stampText(status: String): String? = when (normalizeStatus(status)) {
        "FAILED" -> FAILED_STAMP
        "UNKNOWN" -> UNKNOWN_STAMP
        else -> null // RECORDED: no stamp
    }

    fun footerText(status: String): String = when (normalizeStatus(status)) {
        "FAILED" -> "عملية فاشلة — لم يتم الدفع"
        "UNKNOWN" -> "عملية غير مؤكدة — تحقق قبل الاعتماد عليها"
        else -> "شكراً لتعاملكم معنا"
    }

    /** Height of one detail row with [maxLines] label lines. */
    fun rowHeight(maxLines: Int): Float = ROW_PAD + ROW_LINE_H * maxLines.coerceAtLeast(1)

    /** Total ideal canvas height for the given per-row heights. */
    fun totalHeight(rowHeights: List<Float>): Int =
        (rowHeights.sum() + 204f + FOOTER_H + BOTTOM_PAD + STRIP_H).toInt() + 2
}
