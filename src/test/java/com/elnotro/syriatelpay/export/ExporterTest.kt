/*
 * Builds one customer statement with Exporter, as a PDF file and as SpreadsheetML XML, and reads
 * each back. The PDF is scanned as raw text for page objects and hex-encoded strings. The XML is
 * parsed with the namespace-aware DOM and split into sheets, rows and cell texts. Both tests share
 * a fixture of 25 operations, one failed debt and two payments, whose expected balance is 5660.
 */
package com.elnotro.syriatelpay.export

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/** A customer statement written as PDF and as SpreadsheetML, then read back. */
@RunWith(RobolectricTestRunner::class)
class ExporterTest {
    private val customer = CustomerEntity(id = 1, name = "أبو علي", tel = "0933123456", openingBalance = 1000.0)
    // 25 operations (12 on debt) fill the first page's table and spill onto a second page.
    private val ops = (1..25).map {
        // Ids 1 to 25 are one minute apart, and every even id is a debt, which gives 12 debts.
        OperationEntity(id = it.toLong(), ts = 1_700_000_000_000L + it * 60_000L, phone = customer.tel,
            name = customer.name, units = 500.0, price = 530.0, debt = it % 2 == 0, status = "SUCCESS", customerId = 1)
    } + OperationEntity(id = 26, ts = 1_700_000_000_000L, phone = customer.tel, price = 999.0, debt = true, failed = true)
    /**
     * A cash payment lowers the balance, while a purchase of 300 adds to it.
     */
    private val pays = listOf(
        PaymentEntity(customerId = 1, ts = 1_700_000_500_000L, amount = 2000.0, note = "دفعة نقدية"),
        PaymentEntity(customerId = 1, ts = 1_700_000_600_000L, amount = 300.0, isPurchase = true),
    )
    // 1000 opening + 12 × 530 debt − 2000 paid + 300 purchase; the failed debt does not count.
    private val balance = "5660"

    @Test fun statementPdfHasTwoPagesAndTheBalance() {
        val file = Exporter.statementPdf(ApplicationProvider.getApplicationContext<Context>(), customer, ops, pays, "محل النور")
        // ISO-8859-1 maps each byte to one character, so the binary PDF can be searched with
        // regexes.
        val pdf = file.readText(Charsets.ISO_8859_1)
        // The word boundary keeps "/Type /Pages" out of the page count.
        assertEquals(2, Regex("/Type /Page\\b").findAll(pdf).count())
        // Text is written as hex UTF-16BE after a FEFF mark. Each pair of hex digits becomes one
        // byte, then the bytes are decoded.
        val texts = Regex("<FEFF([0-9A-F]*)>").findAll(pdf).map { m ->
            String(m.groupValues[1].chunked(2).map { it.toInt(16).toByte() }.toByteArray(), Charsets.UTF_16BE)
        }.toList()
        // The PDF shows the balance with grouping, as 5,660.
        assertTrue(texts.containsAll(listOf("كشف حساب", "أبو علي", "صفحة 2", "دفعة نقدية", "الرصيد المتبقي", "5,660")))
        // the operations table header is drawn again on the continued page
        assertEquals(2, texts.count { it == "الزبون" })
    }

    @Test fun statementSpreadsheetCells() {
        val xml = Exporter.statementXls(customer, ops, pays)
        val ns = "urn:schemas-microsoft-com:office:spreadsheet"
        // Namespace awareness is needed for getElementsByTagNameNS to match the spreadsheet
        // namespace.
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(InputSource(StringReader(xml)))
        val sheets = doc.getElementsByTagNameNS(ns, "Worksheet").let { l -> (0 until l.length).map { l.item(it) as Element } }
        assertEquals(listOf("كشف الحساب", "العمليات", "الدفعات"), sheets.map { it.getAttributeNS(ns, "Name") })
        // Each row becomes the list of texts of its Data cells.
        fun rows(sheet: Element) = sheet.getElementsByTagNameNS(ns, "Row").let { l ->
            (0 until l.length).map { r -> (l.item(r) as Element).getElementsByTagNameNS(ns, "Data").let { d -> (0 until d.length).map { d.item(it).textContent } } }
        }
        // On the summary sheet the balance is written unformatted, as 5660.
        assertTrue(listOf("الرصيد المتبقي", balance) in rows(sheets[0]))
        // title, header, 26 operations, a blank row, 4 summary lines
        assertEquals(33, rows(sheets[1]).size)
        // Column 8 holds the status text: row 3 is a debt operation and row 27 the failed one.
        assertEquals(listOf("دين", "فاشلة"), rows(sheets[1]).let { listOf(it[3][8], it[27][8]) })
        // Row 2 of the payments sheet is the purchase, with its type and amount in columns 2 and
        // 3.
        assertEquals(listOf("شراء", "300"), rows(sheets[2])[2].subList(2, 4))
    }
}
