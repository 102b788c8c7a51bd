/*
 * Builds an about-screen item inside a lazy list: an optional crash-report section, a licenses
 * card and a centered footer line. The crash text is read once from last_crash.txt in the app's
 * files directory and passed to AboutCrashCardContent, and showLicenses is handed to
 * AboutLicensesRowContent to toggle.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

@Composable
internal fun LazyItemScope.AboutScreenItemContent(
    context: Context,
    state: AppState,
    showLicenses: MutableState<Boolean>,
) {
    // Last saved crash report, empty when missing or unreadable
    val crashText=remember {
        // remember keeps the result across recompositions, so the file is not reread, and a report
        // written later is not seen while this item stays composed.
        try {
            val f=File(context.filesDir, "last_crash.txt")
            // Caps the text at 6000 characters, and any exception from the read yields an empty
            // string, which hides the crash section.
            if(f.exists()) f.readText().take(6000) else ""
        } catch(_: Exception) { "" }
    }

    // A blank text from a missing, empty or whitespace-only file skips the title, the card and the
    // spacer.
    if(crashText.isNotBlank()) {
        SectionTitle("\u0622\u062E\u0631 \u062E\u0637\u0623 (\u0644\u0644\u062F\u0639\u0645 \u0627\u0644\u0641\u0646\u064A)")
        AppCard {
            AboutCrashCardContent(
                crashText=crashText,
                context=context,
                state=state,
            )
        }
        Spacer(Modifier.height(10.dp))
    }

    AppCard {
        AboutLicensesRowContent(showLicenses=showLicenses)
    }

    Spacer(Modifier.height(12.dp))
    Text(
        "\u062D\u0648\u0651\u0644\u0647\u0627 \u00A9 \u0627\u0644\u0645\u0637\u0648\u0651\u0631",
        fontSize=11.sp,
        color=MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign=TextAlign.Center,
        modifier=Modifier.fillMaxWidth(),
    )
}
