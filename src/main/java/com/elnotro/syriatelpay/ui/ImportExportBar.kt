/*
 * The JSON export and import buttons of one kind of data ("customers", "logs", or the full
 * "backup"). Export asks exportText for the file name and text, lets the user pick where to save
 * through the document creator, and writes there with saveDocument. Import opens the document
 * picker, reads the chosen file as UTF-8 and hands the text to handleImportedText, which parses it
 * into state.pendingImport. While a parsed import is pending, the bar shows its preview with the
 * choice to merge it into the current data or replace that data; applyImport's report is toasted.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** زرّا تصدير واستيراد JSON لنوع من البيانات، مع معاينة الاستيراد وخيار الدمج أو الاستبدال. */
@Composable
fun ImportExportBar(state: AppState, kind: String, label: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f)) {
            SecondaryButton("تصدير $label") {
                val (fileName, text) = state.exportText(kind)
                // A cancelled picker gives a null uri and nothing is written.
                state.hub.createDocument(fileName) { uri ->
                    if (uri != null) scope.launch(Dispatchers.IO) { saveDocument(context, uri, text, state, label) }
                }
            }
        }
        Box(Modifier.weight(1f)) {
            SecondaryButton("استيراد $label") {
                state.hub.openDocument(arrayOf("application/json", "text/plain", "*/*")) { uri ->
                    if (uri != null) scope.launch(Dispatchers.IO) {
                        // An unreadable file gives null, which handleImportedText reports.
                        val text = runCatching {
                            context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
                        }.getOrNull()
                        withContext(Dispatchers.Main) { handleImportedText(text, state, kind) }
                    }
                }
            }
        }
    }

    val parsed = state.pendingImport ?: return
    // Choosing clears the pending import first, so the preview closes at once.
    val apply = { merge: Boolean ->
        val raw = state.pendingImportRaw
        state.pendingImport = null
        state.pendingImportRaw = null
        scope.launch(Dispatchers.IO) {
            val report = runCatching { state.applyImport(parsed, merge, raw) }.getOrElse { "تعذّر الاستيراد: ${it.message}" }
            withContext(Dispatchers.Main) { state.showToast(report, report.startsWith("تعذّر"), 5000) }
        }
        Unit
    }
    AlertDialog(
        onDismissRequest = { state.pendingImport = null; state.pendingImportRaw = null },
        title = { Text("استيراد $label", fontWeight = FontWeight.ExtraBold) },
        text = {
            Text(
                "زبائن: ${parsed.customers.size} • عمليات: ${parsed.logs.size}" +
                    (parsed.categories?.let { " • فئات: ${it.size}" } ?: "") +
                    (if (parsed.skipped > 0) " • تخطي: ${parsed.skipped}" else "") +
                    "\nالدمج يضيف الجديد فقط، والاستبدال يحذف الموجود أولاً."
            )
        },
        confirmButton = { TextButton(onClick = { apply(true) }) { Text("دمج") } },
        dismissButton = {
            Row {
                TextButton(onClick = { apply(false) }) { Text("استبدال") }
                TextButton(onClick = { state.pendingImport = null; state.pendingImportRaw = null }) { Text("إلغاء") }
            }
        }
    )
}
