/*
 * Shows a 12sp label whose wording follows a shared MutableState<Boolean>; reading value here
 * recomposes the text when it changes, and nothing here writes it.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** نص زر تبديل إظهار/إخفاء رد الشركة الكامل في OperationSummaryDialog. */
@Composable
internal fun RowScope.SummaryToggleText(showFullResponse: MutableState<Boolean>) {
    Text(
        if (showFullResponse.value) "إخفاء الرد الكامل" else "عرض رد الشركة كاملاً",
        fontSize = 12.sp
    )
}
