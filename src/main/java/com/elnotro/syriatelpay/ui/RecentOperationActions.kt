/*
 * Draws one recent operation as a clickable row, with a strip of six text buttons beneath it that
 * scrolls sideways. Each click handler acts on this operation plus one other input: the AppState,
 * the open-operation callback, or one of the three MutableState holders passed in. Clicks therefore act on state the caller owns and observes.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnotro.syriatelpay.data.OperationEntity

/**
 * The caller owns editRecent, noteRecent and deleteRecent; this class only passes them to the
 * click helpers.
 */
internal class RecentOperationActions(
    private val state: AppState,
    private val op: OperationEntity,
    private val onOpenOperation: (OperationEntity) -> Unit,
    private val editRecent: MutableState<OperationEntity?>,
    private val noteRecent: MutableState<OperationEntity?>,
    private val deleteRecent: MutableState<OperationEntity?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Tapping the row opens the operation through the same callback the second button
            // uses.
            OperationRow(
                state = state,
                op = op,
                onClick = { onOpenOperation(op) },
            )
            // Six buttons can be wider than the screen, so the row scrolls, and
            // rememberScrollState keeps the scroll position across recompositions.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = EditAction(op, editRecent),
                    content = { Text("تعديل") },
                )
                TextButton(
                    onClick = { onOpenOperation(op) },
                    content = { Text("عرض") },
                )
                TextButton(
                    onClick = { noteRecent.value = op },
                    content = { Text("ملاحظة") },
                )
                // These two labels are built from op for each operation, while the other buttons
                // reuse shared content.
                TextButton(
                    onClick = ToggleDebtAction(state, op),
                    content = { with(DebtLabel(op)) { Content() } },
                )
                TextButton(
                    onClick = ToggleFailedAction(op, state),
                    content = { with(FailedLabel(op)) { Content() } },
                )
                TextButton(
                    onClick = { deleteRecent.value = op },
                    content = { Text("حذف") },
                )
            }
        }
    }
}
