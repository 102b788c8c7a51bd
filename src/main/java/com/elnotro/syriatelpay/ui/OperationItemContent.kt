/*
 * Draws one row in a lazy list of operations: it looks up the operation by index, shows it through
 * OperationRow, then adds a strip of text buttons aligned to the right. The buttons do no work of
 * their own. Most of them hand the operation to the host's callbacks (summary, edit, partial
 * payment); retransfer hands over its phone. The last button works in two steps: it shows a toast
 * and stages a confirmation message and a stored action (ToggleDebtAction or ToggleFailedAction),
 * which runs only when the confirm dialog is accepted.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnotro.syriatelpay.core.fmtCompact
import com.elnotro.syriatelpay.data.OperationEntity

/**
 * The composable rendered for each operation row: the operation itself followed by a
 * row of action buttons.
 */
internal class OperationItemContent(
    private val items: List<OperationEntity>,
    private val state: AppState,
    private val onSummary: (OperationEntity) -> Unit,
    private val onRetransfer: (String) -> Unit,
    private val onEdit: (OperationEntity) -> Unit,
    private val onPartial: (OperationEntity) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within the list captured at construction. If the item count came
        // from a different list, this lookup can throw.
        val op = items[index]
        // The staged correction waits here until its confirm dialog is answered.
        var confirm by remember(op.id) { mutableStateOf<String?>(null) }
        var confirmAction by remember(op.id) { mutableStateOf<(() -> Unit)?>(null) }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Tapping the row itself only opens the operation's summary.
            OperationRow(
                state,
                op,
                onClick =
                    {
                        onSummary(op)
                    },
            )
            Row(
                modifier = Modifier.fillMaxWidth().height(36.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Retransfer passes only the operation's phone number to the callback.
                TextButton(
                    onClick = RetransferAction(onRetransfer, op),
                    content = { Text("إعادة التحويل") },
                )
                TextButton(
                    onClick = { onEdit(op) },
                    content = { Text("تعديل") },
                )
                // Details open the same summary as the row tap. The label changes when op.failed
                // is true.
                TextButton(
                    onClick = { onSummary(op) },
                    content = { Text(if (op.failed) "تفاصيل الفشل" else "تفاصيل") },
                )
                // Partial payment only applies to a debt that went through
                if (op.debt && !op.failed) {
                    TextButton(
                        onClick = { onPartial(op) },
                        content = { Text("دفعة جزئية") },
                    )
                }
                TextButton(
                    onClick = {
                        if (op.debt) {
                            // The toast is set as soon as the button is clicked, before anything
                            // is confirmed.
                            state.showToast("كان دَيْناً ثم تم تسديده")
                            // The prompt shows the operation's price, passed through fmtCompact.
                            confirm = "تحصيل  ${fmtCompact(op.price)}؟"
                            // This lambda is stored, not run. The debt is settled only when
                            // confirmAction is later invoked.
                            confirmAction = ToggleDebtAction(state, op)
                        } else {
                            // Operations that are not debts get the opposite correction. The same
                            // button stages the failed mark instead.
                            state.showToast("كان نجاحاً ثم تم التصحيح إلى فشل")
                            confirm = "تسجيل هذه العملية كفشل؟ سيصفَّر رصيدها والربح"
                            confirmAction = ToggleFailedAction(op, state)
                        }
                    },
                    content =
                        {
                            Text(
                                if (op.debt) "تحصيل الدَّين" else "كانت ناجحة",
                                color = WarningAmber,
                            )
                        },
                )
            }
        }
        confirm?.let { msg ->
            ConfirmDialog(if (op.debt) "تحصيل الدَّين" else "تصحيح إلى فشل", msg, "تأكيد", { confirmAction?.invoke() }) { confirm = null; confirmAction = null }
        }
    }
}
