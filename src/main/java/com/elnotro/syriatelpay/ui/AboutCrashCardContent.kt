/*
 * Renders the body of a crash-report card. It previews the report in small, muted text and offers
 * a button that copies the whole report to the clipboard through Exporter, then confirms with a
 * toast through AppState.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.export.Exporter

@Composable
internal fun ColumnScope.AboutCrashCardContent(
    crashText: String,
    context: Context,
    state: AppState,
) {
    Column(
        modifier=Modifier.padding(14.dp),
        verticalArrangement=Arrangement.spacedBy(8.dp),
    ) {
        // Preview only: a 6000-character report shows characters 0 to 799, and maxLines can clip
        // it further.
        Text(
            crashText.take(800),
            fontSize=10.sp,
            color=MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines=12,
        )
        // Copies the full crashText, not the truncated preview, before showing the toast.
        SecondaryButton("\u0646\u0633\u062E \u0646\u0635 \u0627\u0644\u062E\u0637\u0623", onClick={
            Exporter.copyToClipboard(context, "\u062E\u0637\u0623 \u062D\u0648\u0651\u0644\u0647\u0627", crashText)
            state.showToast("\u062A\u0645 \u0646\u0633\u062E \u0646\u0635 \u0627\u0644\u062E\u0637\u0623\u060C \u0627\u0644\u0635\u0642\u0647 \u0628\u0627\u0644\u0645\u062D\u0627\u062F\u062B\u0629")
        })
    }
}
