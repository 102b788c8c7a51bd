package com.elnotro.syriatelpay.export

import android.graphics.Paint

/** A table column: title, width (points), and the alignment of both its header and body cells. */
internal data class Col(val title: String, val width: Float, val align: Paint.Align)
