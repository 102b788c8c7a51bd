/*
 * STAND-IN FOR ANDROID'S PDF BACKEND (android.graphics.pdf.PdfDocument), whose native writer
 * Robolectric does not provide. ShadowPdfDocument is registered in
 * src/test/resources/robolectric.properties. Each page's canvas keeps the text drawn on it, and
 * writeTo writes a plain PDF 1.4 file: one page object per page of its PageInfo size, each text
 * run placed where it was drawn, as a UTF-16BE hex string (<FEFF...>) in Helvetica. Shapes are
 * not written.
 */
package com.elnotro.syriatelpay.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.OutputStream
import java.util.Locale

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class TextCanvas(private val pageHeight: Int) : Canvas() {
        val runs = StringBuilder()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val hex = text.toByteArray(Charsets.UTF_16BE).joinToString("") { "%02X".format(it) }
            runs.append(String.format(Locale.US, "BT /F1 %.1f Tf %.1f %.1f Td <FEFF%s> Tj ET\n", paint.textSize, x, pageHeight - y, hex))
        }
    }

    @RealObject private lateinit var real: PdfDocument
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, TextCanvas>>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = TextCanvas(info.pageHeight)
        pages.add(info to canvas)
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {}

    @Implementation
    fun close() {
        ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField<Any>(real, "mCloseGuard"), "close")
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val objs = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "")
        val font = 3 + 2 * pages.size
        pages.forEach { (info, canvas) ->
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Contents ${objs.size + 2} 0 R /Resources << /Font << /F1 $font 0 R >> >> >>")
            objs.add("<< /Length ${canvas.runs.length} >>\nstream\n${canvas.runs}endstream")
        }
        objs[1] = "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + 2 * it} 0 R" }}] /Count ${pages.size} >>"
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, body -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append(String.format(Locale.US, "%010d 00000 n \n", it)) }
        pdf.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.ISO_8859_1))
    }
}
