/*
 * Builds Excel 2003 XML (SpreadsheetML) text: a workbook with four named styles (Title, Bold, Num,
 * NumBold) around right-to-left worksheets, and the operation and payment sheets. Cell text is
 * XML-escaped; numeric cells carry plain numbers.
 */
package com.elnotro.syriatelpay.export

import com.elnotro.syriatelpay.core.moneyFromOld
import com.elnotro.syriatelpay.core.plainNum
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import java.util.Date

/**
 * The ampersand is replaced first so that the entities added by the later replaces are not escaped
 * a second time. For example, "<" becomes "&lt;" and not "&amp;lt;".
 */
private fun esc(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * The header declares the four style IDs that xlsCell and the sheet builders refer to by name.
 * Each string in sheets is appended unchanged and in list order, so each one must already be a
 * complete Worksheet element such as worksheetXml returns.
 */
internal fun workbookXml(sheets: List<String>): String = buildString {
    append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n")
    append("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" ")
    append("xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n<Styles>\n")
    append("<Style ss:ID=\"Title\"><Font ss:Bold=\"1\" ss:Size=\"14\"/></Style>\n")
    append("<Style ss:ID=\"Bold\"><Font ss:Bold=\"1\"/></Style>\n")
    // This format groups thousands and shows at most two decimals. For example, 12345.5 displays
    // as 12,345.5 and 2000 displays as 2,000.
    append("<Style ss:ID=\"Num\"><NumberFormat ss:Format=\"#,##0.##\"/></Style>\n")
    append("<Style ss:ID=\"NumBold\"><Font ss:Bold=\"1\"/><NumberFormat ss:Format=\"#,##0.##\"/></Style>\n")
    append("</Styles>\n")
    sheets.forEach { append(it) }
    append("</Workbook>\n")
}

/**
 * The name is cut to 31 characters, Excel's sheet-name limit, before escaping. Each entry in
 * colWidths becomes one Column in order, so entry i sets the width of column i.
 */
internal fun worksheetXml(name: String, colWidths: List<Int>, rowsXml: String): String = buildString {
    append("<Worksheet ss:Name=\"${esc(name.take(31))}\">\n<Table>\n")
    colWidths.forEach { append("<Column ss:Width=\"$it\"/>\n") }
    append(rowsXml)
    append("</Table>\n<WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\">")
    // DisplayRightToLeft makes the sheet open with column A on the right, which suits the Arabic
    // headers.
    append("<DisplayRightToLeft/></WorksheetOptions>\n</Worksheet>\n")
}

/** One row; with [mergeAcross] the first cell spans that many more columns. */
internal fun xlsRow(cells: List<String>, mergeAcross: Int = 0): String {
    val out = cells.toMutableList()
    // The attribute is spliced into the first "<Cell" of the first cell, which relies on cells
    // built by xlsCell. A title with mergeAcross 9 spans ten columns. An empty cell list skips the
    // merge and yields "<Row></Row>".
    if (mergeAcross > 0 && out.isNotEmpty()) out[0] = out[0].replaceFirst("<Cell", "<Cell ss:MergeAcross=\"$mergeAcross\"")
    return "<Row>" + out.joinToString("") + "</Row>\n"
}

/**
 * A null style writes no StyleID attribute. When numeric is true the Data type is Number, so value
 * must already be plain number text such as money gives. The value is escaped in either case.
 */
internal fun xlsCell(value: String, style: String? = null, numeric: Boolean = false): String {
    val st = if (style != null) " ss:StyleID=\"$style\"" else ""
    return "<Cell$st><Data ss:Type=\"${if (numeric) "Number" else "String"}\">${esc(value)}</Data></Cell>"
}

/**
 * The stored amount is converted by moneyFromOld at Exporter.scale and written with plainNum, so
 * Number cells hold figures in the export's chosen currency.
 */
private fun money(vOld: Double): String = plainNum(moneyFromOld(vOld, Exporter.scale))

/** Title, header, one row per operation, then the summary lines of [opsSummaryLines]. */
internal fun opsWorksheetXml(sheet: String, title: String, ops: List<OperationEntity>): String {
    val head = listOf("التاريخ", "الوقت", "الاسم", "الرقم", "الشركة", "النوع", "الوحدات", "المبلغ", "الحالة", "ملاحظة")
    val rows = buildString {
        // The title merges across head.size - 1 = 9 more cells, so it spans all ten header
        // columns.
        append(xlsRow(listOf(xlsCell(title, "Title")), head.size - 1))
        append(xlsRow(head.map { xlsCell(it, "Bold") }))
        ops.forEach { op ->
            append(xlsRow(listOf(
                xlsCell(opDate(op)), xlsCell(opTime(op)), xlsCell(op.name), xlsCell(op.phone),
                xlsCell(carrierLabel(op.carrier)), xlsCell(kindLabel(op.kind)),
                xlsCell(money(op.units), "Num", true), xlsCell(money(op.price), "Num", true),
                xlsCell(statusLabel(op)), xlsCell(op.note),
            )))
        }
        // An empty row separates the operation rows from the summary block.
        append(xlsRow(emptyList()))
        // Each summary line has two cells. Emphasised lines use Bold and NumBold; the others use a
        // plain label and Num.
        opsSummaryLines(ops).forEach { line ->
            append(xlsRow(listOf(
                xlsCell(line.label, if (line.emphasis) "Bold" else null),
                xlsCell(line.rawValue, if (line.emphasis) "NumBold" else "Num", true),
            )))
        }
    }
    // These are ten widths, one per header in the same order.
    return worksheetXml(sheet, listOf(70, 55, 120, 90, 60, 70, 70, 80, 70, 140), rows)
}

/** The payments sheet: date, time, type, signed amount (a purchase adds, a payment subtracts) and note. */
internal fun paymentsWorksheetXml(payments: List<PaymentEntity>): String {
    val head = listOf("التاريخ", "الوقت", "النوع", "المبلغ", "ملاحظة")
    val rows = buildString {
        append(xlsRow(head.map { xlsCell(it, "Bold") }))
        payments.forEach { p ->
            val amount = if (p.isOpening || p.isPurchase) p.amount else -p.amount
            // Date and time are formatted straight from ts, with no dateStr fallback as opDate
            // has.
            append(xlsRow(listOf(
                xlsCell(dateFmt.format(Date(p.ts))), xlsCell(timeFmt.format(Date(p.ts))),
                xlsCell(paymentTypeLabel(p)), xlsCell(money(amount), "Num", true), xlsCell(p.note),
            )))
        }
    }
    // The sheet name is fixed and there is no title row, so the header is the first row.
    return worksheetXml("الدفعات", listOf(70, 55, 70, 90, 180), rows)
}
