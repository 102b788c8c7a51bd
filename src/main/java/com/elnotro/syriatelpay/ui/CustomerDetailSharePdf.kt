/*
 * Suspend callback that takes a coroutine scope and passes the given file to Exporter.shareFile as
 * application/pdf with a fixed title.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import com.elnotro.syriatelpay.export.Exporter
import java.io.File
import kotlinx.coroutines.CoroutineScope

class CustomerDetailSharePdf(
    private val context: Context,
    private val file: File,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Exporter.shareFile(context, file, "application/pdf", "كشف حساب")
    }
}
