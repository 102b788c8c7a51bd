/*
 * Paint factories and text fitting shared by PdfWriter and the receipt drawing: text, fill and
 * stroke paints, word wrapping to a width and ellipsizing a single line.
 */
package com.elnotro.syriatelpay.export

import android.graphics.Paint
import android.graphics.Typeface

/** Text paint of [size] points in [color], bold when asked. */
internal fun tp(size: Float, color: Int, bold: Boolean = false): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textSize = size
    this.color = color
    typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
}

/** Fill paint in [color]. */
internal fun fp(color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    this.color = color
}

/** Stroke paint in [color], [width] points wide. */
internal fun lp(color: Int, width: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = width
    this.color = color
}

/** [text] cut to [width] with a trailing "…" when it is wider; otherwise unchanged. */
internal fun fit(text: String, paint: Paint, width: Float): String {
    if (paint.measureText(text) <= width) return text
    var end = text.length
    while (end > 0 && paint.measureText(text.substring(0, end) + "…") > width) end--
    return text.substring(0, end).trimEnd() + "…"
}

/**
 * Words of [text] laid out greedily into lines no wider than [width]; a blank text gives no
 * lines. With more lines than [maxLines], the last kept line ends with "…".
 */
internal fun wrap(text: String, paint: Paint, width: Float, maxLines: Int = Int.MAX_VALUE): List<String> {
    val lines = mutableListOf<String>()
    for (para in text.trim().split('\n')) {
        var line = ""
        for (word in para.split(' ').filter { it.isNotEmpty() }) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (line.isEmpty() || paint.measureText(candidate) <= width) line = candidate
            else { lines.add(line); line = word }
        }
        if (line.isNotEmpty()) lines.add(line)
    }
    if (lines.size <= maxLines) return lines
    return lines.take(maxLines - 1) + fit(lines[maxLines - 1] + "…", paint, width)
}
