/*
 * Draws a row with a bold label and a text button. The button opens the licenses view by setting
 * the shared showLicenses flag, and the caller, which owns that flag, decides what appears when it
 * turns true.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AboutLicensesRowContent(
    showLicenses: MutableState<Boolean>,
) {
    Row(
        modifier=Modifier.padding(14.dp),
        verticalAlignment=Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the leftover width, which keeps the button at the row's
        // trailing edge.
        Text(
            "\u062A\u0631\u0627\u062E\u064A\u0635 \u0627\u0644\u0645\u0635\u0627\u062F\u0631 \u0627\u0644\u0645\u0641\u062A\u0648\u062D\u0629",
            fontWeight=FontWeight.Bold,
            modifier=Modifier.weight(1f),
        )
        // This only ever sets the flag to true, so closing is left to whoever reads showLicenses.
        TextButton(onClick={ showLicenses.value=true }) {
            Text("\u0639\u0631\u0636")
        }
    }
}

/** The open-source licences list, closed by its button or outside tap. */
@Composable
internal fun AboutLicensesDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("تراخيص المصادر المفتوحة", fontWeight = FontWeight.ExtraBold) },
        text = {
            Text(
                listOf(
                    "AndroidX و Jetpack Compose و Room — Apache License 2.0",
                    "Kotlin و kotlinx.coroutines — Apache License 2.0",
                    "Material Components — Apache License 2.0",
                    "خط DejaVu Sans — DejaVu Fonts License",
                ).joinToString("\n\n")
            )
        },
        confirmButton = { TextButton(onDismiss) { Text("إغلاق") } },
    )
}
