/*
 * Builds export artifacts for operations, payments and customer statements, then hands them to
 * other apps. PDFs go through PdfWriter into a "shared" cache folder, spreadsheets come back as
 * SpreadsheetML text, and receipts are drawn onto a Bitmap and saved as PNG. Every export first
 * stores its currency scale in the shared scale field, so formatting during that export uses the
 * requested scale. Sharing always ends in a system chooser; files are exposed through FileProvider
 * from the shared folder, and failures show a Toast instead of throwing.
 */
package com.elnotro.syriatelpay.export

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.Toast
import androidx.core.content.FileProvider
import com.elnotro.syriatelpay.core.CurrencyScale
import com.elnotro.syriatelpay.core.ReceiptSpec
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * مصدّر PDF + XLS عبر SpreadsheetML + كتابة ملف + مشاركة عبر FileProvider.
 */
object Exporter {
    private const val APP_NAME = "حوّلها"
    /**
     * Must match the authority declared for the FileProvider, or getUriForFile throws and
     * shareFile falls back to its Toast.
     */
    private const val AUTHORITY = "com.elnotro.syriatelpay.fileprovider"

    /**
     * Scale used when formatting amounts; set at the start of each export.
     */
    var scale: CurrencyScale = CurrencyScale.OLD

    fun shareText(context: Context, title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startChooser(context, intent, title)
    }

    fun shareFile(context: Context, file: File, mime: String, title: String) {
        try {
            val dir = sharedDir(context)
            var target = file
            // FileProvider only serves the shared cache dir, so copy anything outside it there first
            if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                val copy = File(dir, safeName(file.name))
                // A file with the same cleaned name already in the folder is replaced.
                file.copyTo(copy, overwrite = true)
                target = copy
            }
            val uri = FileProvider.getUriForFile(context, AUTHORITY, target)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_STREAM, uri)
                // ClipData carries the URI as well so the read grant also applies when the intent
                // is delivered through the chooser.
                clipData = ClipData.newUri(context.contentResolver, title, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startChooser(context, intent, title)
        } catch (e: Throwable) {
            try {
                Toast.makeText(context, "\u26a0\ufe0f تعذّرت مشاركة الملف", Toast.LENGTH_LONG).show()
            } catch (e1: Throwable) {
            }
        }
    }

    fun writeCacheFile(context: Context, name: String, bytes: ByteArray): File {
        // An existing file with the same cleaned name is overwritten, so two calls with one name
        // keep only the last bytes.
        val file = File(sharedDir(context), safeName(name))
        file.writeBytes(bytes)
        return file
    }

    fun copyToClipboard(context: Context, label: String, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /**
     * mkdirs runs on every call, so the folder exists even after the cache has been cleared.
     */
    private fun sharedDir(context: Context): File = File(context.cacheDir, "shared").apply { mkdirs() }

    private fun startChooser(context: Context, intent: Intent, title: String) {
        try {
            val chooser = Intent.createChooser(intent, title)
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // throws, which would otherwise fall into the Toast branch.
            if (context !is Activity) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
        } catch (e: Throwable) {
            try {
                Toast.makeText(context, "\u26a0\ufe0f تعذّرت المشاركة على هذا الهاتف", Toast.LENGTH_LONG).show()
            } catch (e1: Throwable) {
            }
        }
    }

    /** Keeps only the last path segment and replaces characters not allowed in file names. */
    private fun safeName(name: String): String {
        // Example: "a/b:c.pdf" becomes "b:c.pdf" after the split and then "b-c.pdf". "..x" loses
        // its leading dots and becomes "x". Empty or all-dot input ends as "file".
        val cleaned = Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]")
            .replace(name.substringAfterLast('/').substringAfterLast('\\'), "-")
            .trim()
            .trimStart('.')
        return cleaned.ifBlank { "file" }
    }

    /**
     * Locale.US keeps ASCII digits whatever the device locale. The stamp has one-second
     * resolution, so two exports with the same title in one second write the same file.
     */
    private fun stamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    fun operationsPdf(
        context: Context,
        title: String,
        ops: List<OperationEntity>,
        storeName: String?,
        currencyScale: CurrencyScale = CurrencyScale.OLD,
    ): File {
        scale = currencyScale
        val writer = PdfWriter(title, "عدد العمليات: ${ops.size}", storeName)
        // The writer calls run in page order: start, table, spacer, summary box, then finish
        // writes the PDF to the file.
        writer.start()
        writer.opsTable(ops)
        writer.spacer(14f)
        writer.summaryBox(opsSummaryLines(ops))
        val file = File(sharedDir(context), safeName("$title-${stamp()}.pdf"))
        writer.finish(file)
        return file
    }

    fun statementPdf(
        context: Context,
        customer: CustomerEntity,
        ops: List<OperationEntity>,
        payments: List<PaymentEntity>,
        storeName: String?,
        currencyScale: CurrencyScale = CurrencyScale.OLD,
    ): File {
        scale = currencyScale
        // Blank parts are dropped before joining. Name "Ali" with an empty tel gives "Ali", and if
        // both are blank the subtitle is null.
        val subtitle = listOf(customer.name, customer.tel)
            .filter { it.isNotBlank() }
            .joinToString("  •  ")
            .ifBlank { null }
        val writer = PdfWriter("كشف حساب", subtitle, storeName)
        writer.start()
        val info = mutableListOf<Pair<String, String>>().apply {
            // Name and number rows always appear, with a dash when blank. Code and note rows are
            // added only when they have text.
            add("الاسم" to customer.name.ifBlank { "—" })
            add("الرقم" to customer.tel.ifBlank { "—" })
            if (customer.code.isNotBlank()) add("الكود" to customer.code)
            if (customer.note.isNotBlank()) add("ملاحظة" to customer.note)
        }
        writer.infoRows(info)
        writer.sectionTitle("العمليات")
        writer.opsTable(ops)
        writer.sectionTitle("الدفعات")
        writer.paymentsTable(payments)
        writer.spacer(14f)
        writer.summaryBox(statementSummaryLines(customer, ops, payments))
        // Falls back to the phone number for the file name when the customer has no name.
        val base = "كشف-حساب-${customer.name.ifBlank { customer.tel }}"
        val file = File(sharedDir(context), safeName("$base-${stamp()}.pdf"))
        writer.finish(file)
        return file
    }

    fun operationsXls(
        ops: List<OperationEntity>,
        currencyScale: CurrencyScale = CurrencyScale.OLD,
    ): String {
        scale = currencyScale
        // Returns the workbook as text; the caller decides whether to write it to a file.
        return workbookXml(listOf(opsWorksheetXml("العمليات", "سجل العمليات", ops)))
    }

    fun statementXls(
        customer: CustomerEntity,
        ops: List<OperationEntity>,
        payments: List<PaymentEntity>,
        currencyScale: CurrencyScale = CurrencyScale.OLD,
    ): String {
        scale = currencyScale
        val summary = buildString {
            append(xlsRow(listOf(xlsCell("كشف حساب", "Title")), 1))
            append(xlsRow(listOf(xlsCell("الاسم", "Bold"), xlsCell(customer.name))))
            append(xlsRow(listOf(xlsCell("الرقم", "Bold"), xlsCell(customer.tel))))
            if (customer.note.isNotBlank()) {
                append(xlsRow(listOf(xlsCell("ملاحظة", "Bold"), xlsCell(customer.note))))
            }
            // An empty row separates the customer details from the summary figures.
            append(xlsRow(emptyList()))
            // Emphasised summary lines get the bold label and bold number styles. The true flag
            // marks the raw value cell as numeric.
            statementSummaryLines(customer, ops, payments).forEach { line ->
                append(xlsRow(listOf(
                    xlsCell(line.label, if (line.emphasis) "Bold" else null),
                    xlsCell(line.rawValue, if (line.emphasis) "NumBold" else "Num", true),
                )))
            }
        }
        return workbookXml(listOf(
            worksheetXml("كشف الحساب", listOf(180, 140), summary),
            opsWorksheetXml("العمليات", "عمليات ${customer.name}".trim(), ops),
            paymentsWorksheetXml(payments),
        ))
    }

    /**
     * Renders a receipt to a Bitmap: coloured header band with store name and title,
     * wrapped label/value rows, a footer line and an optional rotated status stamp.
     * Built in code, drawn top-to-bottom; height grows with content.
     */
    fun receiptBitmap(
        context: Context,
        title: String,
        lines: List<Pair<String, String>>,
        storeName: String?,
        carrier: String = "",
        status: String = "RECORDED",
    ): Bitmap {
        val contentWidth = ReceiptSpec.contentWidth
        val labelWidth = 230f
        // The label column is fixed at 230 and a 24 gap separates the columns. The value column
        // takes the rest of contentWidth.
        val valueWidth = contentWidth - labelWidth - 24f

        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 30f
            color = 0xFF616161.toInt()
            typeface = Typeface.DEFAULT
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 32f
            color = 0xFF212121.toInt()
            typeface = Typeface.DEFAULT_BOLD
        }
        val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 26f
            color = 0xFF616161.toInt()
            typeface = Typeface.DEFAULT
            textAlign = Paint.Align.CENTER
        }

        data class Row(val labelLines: List<String>, val valueLines: List<String>, val height: Float)

        val rows = lines.map { (label, value) ->
            val labelLines = wrap(label, labelPaint, labelWidth)
            val valueLines = wrap(value, valuePaint, valueWidth)
            /**
             * A row is as tall as its longer side. A one-line label next to a three-line value
             * gets rowHeight(3).
             */
            Row(labelLines, valueLines, ReceiptSpec.rowHeight(maxOf(labelLines.size, valueLines.size)))
        }
        val totalHeight = ReceiptSpec.totalHeight(rows.map { it.height })

        // The width is fixed at 720, and the height comes from the summed row heights so that
        // every row fits.
        val bitmap = Bitmap.createBitmap(ReceiptSpec.WIDTH, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val width = ReceiptSpec.WIDTH.toFloat()
        val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ReceiptSpec.bandColor(carrier, status) }
        // The header band covers the top 176 pixels. The store name and title baselines at 78 and
        // 132 sit inside it.
        canvas.drawRect(0f, 0f, width, ReceiptSpec.HEADER_H, bandPaint)

        val headerTextColor = ReceiptSpec.headerTextColor(carrier, status)
        val storePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 52f
            color = headerTextColor
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        val store = storeName?.takeIf { it.isNotBlank() } ?: APP_NAME
        // Shrink the store name until it fits, but not below 30
        while (storePaint.measureText(store) > contentWidth && storePaint.textSize > 30f) {
            storePaint.textSize -= 2f
        }
        canvas.drawText(fit(store, storePaint, contentWidth), ReceiptSpec.centerX, 78f, storePaint)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 30f
            color = headerTextColor
            typeface = Typeface.DEFAULT
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(fit(title, titlePaint, contentWidth), ReceiptSpec.centerX, 132f, titlePaint)

        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE0E0E0.toInt()
            strokeWidth = 2f
            pathEffect = DashPathEffect(floatArrayOf(8f, 8f), 0f)
        }
        // Labels are right-aligned against the right margin and values left-aligned at the left
        // margin, so Arabic labels read from the right edge.
        labelPaint.textAlign = Paint.Align.RIGHT
        valuePaint.textAlign = Paint.Align.LEFT

        // Rows start 28 pixels below the band.
        var y = 204f
        rows.forEachIndexed { index, row ->
            var labelY = y + 34f
            row.labelLines.forEach {
                canvas.drawText(it, width - ReceiptSpec.PAD, labelY, labelPaint)
                labelY += ReceiptSpec.ROW_LINE_H
            }
            var valueY = y + 34f
            row.valueLines.forEach {
                canvas.drawText(it, ReceiptSpec.PAD, valueY, valuePaint)
                valueY += ReceiptSpec.ROW_LINE_H
            }
            y += row.height
            // Dividers go between rows only, 8 pixels above the next row's top, so the last row
            // gets none.
            if (index < rows.lastIndex) {
                val lineY = y - 8f
                canvas.drawLine(ReceiptSpec.PAD, lineY, width - ReceiptSpec.PAD, lineY, dividerPaint)
            }
        }

        // The footer rule sits 10 below the last row, and the footer text baseline sits 52 below
        // it.
        val footerLineY = y + 10f
        canvas.drawLine(ReceiptSpec.PAD, footerLineY, width - ReceiptSpec.PAD, footerLineY, dividerPaint)
        canvas.drawText(ReceiptSpec.footerText(status), ReceiptSpec.centerX, y + 52f, footerPaint)

        ReceiptSpec.stampText(status)?.let { stampText ->
            val stampPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 64f
                // FAILED uses a grey stamp and other stamped statuses use amber, both with 0xCC
                // alpha so the rows show through.
                color = if (ReceiptSpec.normalizeStatus(status) == "FAILED") 0xCC616161.toInt() else 0xCCB45309.toInt()
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            // save and restore limit the -18 degree rotation around the bitmap centre to the
            // stamp, so the bottom band stays level.
            canvas.save()
            val centerY = totalHeight / 2f
            canvas.rotate(-18f, ReceiptSpec.centerX, centerY)
            canvas.drawText(stampText, ReceiptSpec.centerX, centerY, stampPaint)
            canvas.restore()
        }

        val bottom = totalHeight.toFloat()
        // A 12-pixel strip in the band colour closes the receipt at the bottom.
        canvas.drawRect(0f, bottom - ReceiptSpec.STRIP_H, width, bottom, bandPaint)
        return bitmap
    }

    fun shareReceipt(context: Context, bitmap: Bitmap, title: String) {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val name = "إيصال-${stamp()}.png"
        // The file is written straight into the shared folder, so shareFile shares it without
        // copying.
        shareFile(context, writeCacheFile(context, name, stream.toByteArray()), "image/png", title)
    }
}
