/*
 * Renders a report as a paged PDF by drawing straight onto each page's canvas while a single
 * vertical cursor `y` tracks the next free line. Callers must call `start()` first, then the
 * content methods (section titles, info rows, summary box, tables) in any order, then `finish()`
 * exactly once. Each content method asks `ensure` for its height beforehand, and `ensure` closes
 * the current page and opens a new one when that height would cross `bottomLimit`. Closing a page
 * always draws its footer first. While a table is being drawn, `onNewPage` redraws its header row
 * on every continued page.
 */
package com.elnotro.syriatelpay.export

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.pdf.PdfDocument
import com.elnotro.syriatelpay.core.fmtBalanceOld
import com.elnotro.syriatelpay.core.fmtMoneyOld
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

/** Builds the multi-page A4 PDF: gradient header, sections, zebra tables, page header/footer. */
internal class PdfWriter(
    private val title: String,
    private val subtitle: String?,
    storeName: String?,
) {
    /**
     * A blank store name becomes null, so the header shows the fixed fallback label and
     * `footerLines` stays empty.
     */
    private val storeName = storeName?.takeIf { it.isNotBlank() }
    private val doc = PdfDocument()
    private var page: PdfDocument.Page? = null
    private var pageCanvas: Canvas? = null
    /**
     * Non-null only while a page is open, so every drawing call requires `start()` to have run and
     * `finish()` not yet to have closed the last page.
     */
    private val canvas get() = pageCanvas!!
    /**
     * Counts pages from 1; used both as the PDF page number and in the footer's page label.
     */
    private var pageNum = 0
    /**
     * Vertical cursor in points from the page top; every content method draws relative to it and
     * then advances it by the height it used.
     */
    private var y = 0f

    /** The store name, word-wrapped to the footer's drawable width once (up to 2 lines); empty list
     *  when no store name is set. Computed before [newPage] runs, so [drawFooter] can read it. */
    private val footerLines: List<String> =
        this.storeName?.let { wrap(it, tp(9f, -10395295), 453f, 2) } ?: emptyList()
    /** Where page content must stop so the footer (which grows by [footerLines]) never overlaps it. */
    private val bottomLimit = 802f - footerLines.size * 13f

    /** Invoked by [ensure] after it starts a continued page; tables use it to redraw their header row. */
    var onNewPage: (() -> Unit)? = null

    fun start() = newPage(first = true)

    @Throws(IOException::class)
    fun finish(file: File) {
        // Closing the open page here is what draws the footer on the last page before the document
        // is written.
        finishCurrentPage()
        try {
            FileOutputStream(file).use { doc.writeTo(it) }
        } finally {
            // The document is closed even when opening or writing the file throws, so this writer
            // can't be reused after `finish`.
            doc.close()
        }
    }

    fun spacer(h: Float) { y += h }

    /** Start a fresh page when [space] wouldn't fit above the footer. */
    private fun ensure(space: Float) {
        // Example: with no store name `bottomLimit` is 802, so at y = 780 a 32-point row gives 812
        // > 802 and the row moves to a new page.
        if (y + space > bottomLimit) {
            newPage(first = false)
            // Runs after the new page's header, so a table header redrawn here lands at y = 54 and
            // the pending row follows it at y = 78.
            onNewPage?.invoke()
        }
    }

    private fun newPage(first: Boolean) {
        // Closes any open page, which draws its footer, before the next page is started.
        finishCurrentPage()
        pageNum++
        val started = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNum).create())
        page = started
        pageCanvas = started.canvas
        drawHeader(first)
        // Content starts 16 points below the 76-point first-page band or 14 below the 40-point
        // continuation band.
        y = if (first) 92f else 54f
    }

    private fun finishCurrentPage() {
        // No page is open before `start()` or after a previous close, so there is then no footer
        // to draw and nothing to finish.
        val current = page ?: return
        drawFooter()
        doc.finishPage(current)
        page = null
        pageCanvas = null
    }

    // ─── Page chrome ─────────────────────────────────────────────────────────────

    private fun drawHeader(first: Boolean) {
        if (first) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The gradient runs diagonally across the whole 595 × 76 band and is clamped at
                // its ends.
                shader = LinearGradient(0f, 0f, 595f, 76f,
                    -3790808, -680437, Shader.TileMode.CLAMP)
            }
            canvas.drawRect(0f, 0f, 595f, 76f, paint)
            // Title and subtitle are right-aligned to the 559 margin, while the store label and
            // date sit on the left at 36.
            text(title, 559f, 34f, 19f, -1, bold = true, align = Paint.Align.RIGHT, clamp = 423f)
            subtitle?.takeIf { it.isNotBlank() }?.let {
                text(it, 559f, 58f, 11f, -1, align = Paint.Align.RIGHT, clamp = 423f)
            }
            text(storeName ?: "حوّلها", 36f, 34f, 16f, -1, bold = true, clamp = 180f)
            text("التاريخ: ${todayStr()}", 36f, 58f, 10f, -1)
        } else {
            canvas.drawRect(0f, 0f, 595f, 40f, fp(-3790808))
            text(title, 559f, 26f, 13f, -1, bold = true, align = Paint.Align.RIGHT, clamp = 443f)
            text(storeName ?: "حوّلها", 36f, 26f, 12f, -1, bold = true, clamp = 180f)
        }
    }

    private fun drawFooter() {
        // The rule sits 8 points above the top footer line: 812 with no store lines, 799 with one,
        // 786 with two.
        val rule = 820f - footerLines.size * 13f - 8f
        canvas.drawLine(36f, rule, 559f, rule, lp(-2039584, 1f))
        text("صفحة $pageNum", 36f, 820f, 9f, -10395295)
        // Store name lines, right-aligned and bottom-anchored so the last one sits on the page-number baseline.
        val first = 820f - (footerLines.size - 1) * 13f
        // With two lines, the first is at 807 and the second at 820, level with the page number;
        // with none, the loop draws nothing.
        footerLines.forEachIndexed { i, line ->
            text(line, 559f, first + i * 13f, 9f, -10395295, align = Paint.Align.RIGHT)
        }
    }

    /** Draw [s] on the current page, fitted by [fit] to [clamp] points, so a long value can never
     *  bleed across a column. */
    private fun text(s: String, x: Float, baseline: Float, size: Float, color: Int,
                     bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT, clamp: Float = 523f) {
        // The default clamp of 523 equals the full content width between the 36 and 559 margins.
        val paint = tp(size, color, bold).apply { textAlign = align }
        canvas.drawText(fit(s, paint, clamp), x, baseline, paint)
    }

    // ─── Content ─────────────────────────────────────────────────────────────────

    fun sectionTitle(text: String) {
        // Reserves 90 points, more than the 38 this title advances, so a title near the bottom
        // moves to the next page together with the content that follows it.
        ensure(90f)
        y += 8f
        canvas.drawRect(555f, y, 559f, y + 20f, fp(-3790808))
        this.text(text, 547f, y + 16f, 14f, -14606047, bold = true, align = Paint.Align.RIGHT)
        y += 30f
    }

    fun infoRows(rows: List<Pair<String, String>>) {
        for ((k, v) in rows) {
            ensure(22f)
            // Both columns are hard-clamped so a long value can't bleed into the other column.
            text(k, 559f, y + 15f, 10.5f, -10395295, align = Paint.Align.RIGHT, clamp = 180f)
            // Values start at x = 36 and may reach 359, while keys run right to left from 559 down
            // to 379, leaving a 20-point gap between them.
            text(v, 36f, y + 15f, 10.5f, -14606047, bold = true, clamp = 323f)
            y += 22f
        }
        // Adds extra space after the block so the next element doesn't touch the last row.
        y += 6f
    }

    fun summaryBox(lines: List<SummaryLine>) {
        // Each line takes 24 points plus 18 of padding; three lines give a 90-point box.
        val h = 18f + lines.size * 24f
        ensure(h)
        val top = y
        val box = RectF(36f, top, 559f, top + h)
        canvas.drawRoundRect(box, 8f, 8f, fp(-526345))
        canvas.drawRoundRect(box, 8f, 8f, lp(-2039584, 1f))
        // The first baseline is 30 points below the box top; with n lines the last one sits at top
        // + 6 + 24n, which is 12 points above the box bottom.
        var ty = y + 30f
        for (l in lines) {
            // An emphasized line gets a separator 17 points above its baseline, just over the
            // previous line's slot.
            if (l.emphasis) canvas.drawLine(50f, ty - 17f, 545f, ty - 17f, lp(-2039584, 1f))
            // Both columns clamped so a long label can't slide under the value (and vice versa).
            text(l.label, 545f, ty, if (l.emphasis) 12.5f else 11f,
                -14606047, bold = l.emphasis, align = Paint.Align.RIGHT, clamp = 353f)
            text(l.value, 50f, ty, if (l.emphasis) 13f else 11f,
                if (l.emphasis) -3790808 else -14606047, bold = true, clamp = 150f)
            ty += 24f
        }
        // The cursor moves by the box height only; `ty` is local.
        y += h
    }

    fun opsTable(ops: List<OperationEntity>) {
        // Reserves 56 points, the 24-point header plus one 32-point row, so a header is never left
        // alone at a page bottom.
        ensure(56f)
        drawTableHeader(OPS_COLS)
        // Set only while rows are drawn and cleared afterwards, so later page breaks, for example
        // inside `sectionTitle`, don't repeat this table's header.
        onNewPage = { drawTableHeader(OPS_COLS) }
        if (ops.isEmpty()) { ensure(28f); text("لا توجد عمليات", 297.5f, y + 19f, 11f, -10395295, align = Paint.Align.CENTER); y += 28f }
        ops.forEachIndexed { i, op -> ensure(32f); drawOpRow(op, zebra = i % 2 == 1); y += 32f }
        // The same header-then-rows pattern is repeated in `paymentsTable`, with its own columns
        // and empty-list placeholder.
        onNewPage = null
    }

    fun paymentsTable(payments: List<PaymentEntity>) {
        ensure(56f)
        drawTableHeader(PAY_COLS)
        onNewPage = { drawTableHeader(PAY_COLS) }
        if (payments.isEmpty()) { ensure(28f); text("لا توجد دفعات", 297.5f, y + 19f, 11f, -10395295, align = Paint.Align.CENTER); y += 28f }
        payments.forEachIndexed { i, p -> ensure(32f); drawPaymentRow(p, zebra = i % 2 == 1); y += 32f }
        onNewPage = null
    }

    private fun drawTableHeader(cols: List<Col>) {
        canvas.drawRect(36f, y, 559f, y + 24f, fp(-135958))
        // Columns are laid out right to left from the 559 margin, and each title is positioned by
        // its column's alignment in `cellText`.
        var r = 559f
        for (c in cols) { cellText(r, c, y + 16f, c.title, 10f, -3790808, bold = true); r -= c.width }
        canvas.drawLine(36f, y + 24f, 559f, y + 24f, lp(-3790808, 1.2f))
        y += 24f
    }

    /** Single-line cell text inside a column whose RIGHT edge is [colRight] and width is [c.width].
     *  Clamped to the column's drawable width, and the x-anchor is derived from [Col.align] so a
     *  caller only ever passes the column's right edge. */
    private fun cellText(colRight: Float, c: Col, baseline: Float, s: String, size: Float, color: Int, bold: Boolean = false) {
        // Example: for a 100-point column whose right edge is 559, RIGHT anchors at 553, LEFT at
        // 465 and CENTER at 509, and the text is clamped to 88 points.
        val ax = when (c.align) {
            Paint.Align.RIGHT -> colRight - 6f
            Paint.Align.LEFT -> colRight - c.width + 6f
            Paint.Align.CENTER -> colRight - c.width / 2f
        }
        text(s, ax, baseline, size, color, bold = bold, align = c.align, clamp = c.width - 12f)
    }

    /** Two-line cell: [top] near the row's upper edge, [bottom] smaller & gray below; blank bottom => top alone, vertically centered. */
    private fun cellTwoLines(colRight: Float, c: Col, top: String, bottom: String, ts: Float = 10f, tc: Int = -14606047, tb: Boolean = false) {
        // Baseline 20 centers a single line in the 32-point row; otherwise the two lines sit at 14
        // and 27.
        if (bottom.isBlank()) {
            cellText(colRight, c, y + 20f, top, ts, tc, tb)
        } else {
            cellText(colRight, c, y + 14f, top, ts, tc, tb)
            cellText(colRight, c, y + 27f, bottom, 8.5f, -10395295)
        }
    }

    /** Zebra background and grid lines for one table row. */
    private fun drawRowBackground(cols: List<Col>, zebra: Boolean) {
        // Zebra shading only affects odd-indexed rows, as passed by the table methods.
        if (zebra) canvas.drawRect(36f, y, 559f, y + 32f, fp(-526345))
        var edge = 559f
        // Draws a separator at each column's left edge except the last column's.
        for (c in cols.dropLast(1)) {
            edge -= c.width
            canvas.drawLine(edge, y, edge, y + 32f, lp(-2039584, 0.7f))
        }
        canvas.drawLine(36f, y + 32f, 559f, y + 32f, lp(-2039584, 0.7f))
    }

    private fun colRightEdges(cols: List<Col>): List<Float> {
        val rights = mutableListOf<Float>()
        var edge = 559f
        // Example: widths [80, 120] give right edges [559, 479]; the row methods index this list
        // in the same order as the columns.
        for (c in cols) { rights.add(edge); edge -= c.width }
        return rights
    }

    private fun drawOpRow(op: OperationEntity, zebra: Boolean) {
        drawRowBackground(OPS_COLS, zebra)
        val r = colRightEdges(OPS_COLS)
        // Rows without a name show the phone alone, or a dash when the phone is also blank.
        cellTwoLines(r[0], OPS_COLS[0], opDate(op), opTime(op), ts = 9.5f)
        if (op.name.isNotBlank()) cellTwoLines(r[1], OPS_COLS[1], op.name, op.phone)
        else cellTwoLines(r[1], OPS_COLS[1], op.phone.ifBlank { "—" }, "")
        cellTwoLines(r[2], OPS_COLS[2], carrierLabel(op.carrier), kindLabel(op.kind), ts = 9.5f)
        cellText(r[3], OPS_COLS[3], y + 20f, fmtBalanceOld(op.units, Exporter.scale), 10f, -14606047)
        cellText(r[4], OPS_COLS[4], y + 20f, fmtMoneyOld(op.price, Exporter.scale), 10f, -14606047, bold = true)
        // The status text takes its color from `statusColor` and is drawn bold, with the note as
        // the gray second line.
        cellTwoLines(r[5], OPS_COLS[5], statusLabel(op), op.note, tc = statusColor(op), tb = true)
    }

    private fun drawPaymentRow(p: PaymentEntity, zebra: Boolean) {
        drawRowBackground(PAY_COLS, zebra)
        val r = colRightEdges(PAY_COLS)
        cellTwoLines(r[0], PAY_COLS[0], dateFmt.format(Date(p.ts)), timeFmt.format(Date(p.ts)), ts = 9.5f)
        cellText(r[1], PAY_COLS[1], y + 20f, paymentTypeLabel(p), 10f, -14606047)
        // An opening entry's amount is shown without a sign, a purchase's with "+", and every
        // other payment's with "-".
        val amt = when {
            p.isOpening -> fmtMoneyOld(p.amount, Exporter.scale)
            p.isPurchase -> "+${fmtMoneyOld(p.amount, Exporter.scale)}"
            else -> "-${fmtMoneyOld(p.amount, Exporter.scale)}"
        }
        // Purchases and other payments use different colors, and both are drawn bold.
        cellText(r[2], PAY_COLS[2], y + 20f, amt, 10f, if (p.isPurchase) -4959479 else -13730510, bold = true)
        // wrap the note into the column's width, clamped to two lines
        val noteLines = wrap(p.note, tp(9f, -10395295), PAY_COLS[3].width - 12f, 2)
        // An empty wrap shows a dash, one line is centered vertically, and two lines use the same
        // 14 and 27 baselines as `cellTwoLines`.
        when (noteLines.size.coerceAtMost(2)) {
            0 -> cellText(r[3], PAY_COLS[3], y + 20f, "—", 9f, -10395295)
            1 -> cellText(r[3], PAY_COLS[3], y + 20f, noteLines[0], 9f, -10395295)
            else -> {
                cellText(r[3], PAY_COLS[3], y + 14f, noteLines[0], 9f, -10395295)
                cellText(r[3], PAY_COLS[3], y + 27f, noteLines[1], 9f, -10395295)
            }
        }
    }

}
