package com.elnotro.syriatelpay.ui

import java.io.File

// Newest backup files first, by last-modified time.
internal fun Iterable<File>.sortedByNewestFirst(): List<File> = sortedByDescending { it.lastModified() }
