/*
 * Lazy-list item whose button flips the caller's showAnalysis flag, with the label chosen from the
 * flag's current value.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AnalysisToggleItem(
    private val showAnalysis: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // When the flag is true the label reads "hide full analysis", otherwise "show full
        // analysis".
        val text = if (showAnalysis.value) "إخفاء التحليل الكامل" else "عرض التحليل الكامل"
        SecondaryButton(
            text,
            onClick = { showAnalysis.value = !showAnalysis.value },
        )
    }
}
