package com.elnotro.syriatelpay.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * يشغّل [block] على [Dispatchers.IO] بعيداً عن الخيط الرئيسي.
 */
internal suspend fun io(block: suspend () -> Unit) =
    withContext(Dispatchers.IO) { block() }
