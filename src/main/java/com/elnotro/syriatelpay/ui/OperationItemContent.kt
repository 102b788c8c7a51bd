/*
 * Draws one row in a lazy list of operations: it looks up the operation by index, shows it through
 * OperationRow, then adds a strip of text buttons aligned to the right. The buttons do no work of
 * their own. Most of them write the operation into shared MutableState holders (summaryOf, editOf,
 * partialOf, and AppState's opDetailOf). One calls onRetransfer instead. The last button works in
 * two steps: it sets a toast, a confirmation message and a stored lambda on AppState, and does not
 * call settleDebt or forceFail directly.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnotro.syriatelpay.data.OperationEntity

/**
 * The composable rendered for each operation row: the operation itself followed by a
 * row of action buttons.
 */
internal class OperationItemContent(
    private val items: List<OperationEntity>,
    private val state: AppState,
    private val summaryOf: MutableState<OperationEntity?>,
    private val onRetransfer: (OperationEntity) -> Unit,
    private val editOf: MutableState<OperationEntity?>,
    private val partialOf: MutableState<OperationEntity?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within the list captured at construction. If the item count came
        // from a different list, this lookup can throw.
        val op = items[index]
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Tapping the row itself only records the operation in summaryOf.
            OperationRow(
                state,
                op,
                onOpenDetail =
                    {
                        summaryOf.value = op
                    },
            )
            Row(
                modifier = Modifier.fillMaxWidth().height(36.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Retransfer gets the operation through the callback rather than through a state
                // holder.
                TextButton(
                    onClick = { onRetransfer(op) },
                    content = { Text("إعادة التحويل") },
                )
                TextButton(
                    onClick = { editOf.value = op },
                    content = { Text("تعديل") },
                )
                // Details go through AppState's opDetailOf, apart from the summaryOf holder used
                // by the row tap. The label changes when op.failed is true.
                TextButton(
                    onClick = { state.opDetailOf.value = op },
                    content = { Text(if (op.failed) "تفاصيل الفشل" else "تفاصيل") },
                )
                // Partial payment only applies to a debt that went through
                if (op.debt && !op.failed) {
                    TextButton(
                        onClick = { partialOf.value = op },
                        content = { Text("دفعة جزئية") },
                    )
                }
                TextButton(
                    onClick = {
                        if (op.debt) {
                            // The toast is set as soon as the button is clicked, before anything
                            // is confirmed.
                            state.toast.value = "كان دَيْناً ثم تم تسديده"
                            // The prompt shows the unpaid remainder. For example, value 5000 with
                            // paidAmount 2000 gives 3000, passed through fmtCompact.
                            state.confirm.value = "تحصيل  ${fmtCompact(op.value - op.paidAmount)}؟"
                            // This lambda is stored, not run. settleDebt(op) happens only when
                            // confirmAction is later invoked.
                            state.confirmAction.value = {
                                state.settleDebt(op)
                            }
                        } else {
                            // Operations that are not debts get the opposite correction. The same
                            // button stages forceFail(op) instead.
                            state.toast.value = "كان نجاحاً ثم تم التصحيح إلى فشل"
                            state.confirm.value = "تسجيل هذه العملية كفشل؟ سيصفَّر رصيدها والربح"
                            state.confirmAction.value = {
                                state.forceFail(op)
                            }
                        }
                    },
                    content =
                        {
                            Text(
                                if (op.debt) "تحصيل الدَّين" else "كانت ناجحة",
                                color = LocalExtraColors.current.warn,
                            )
                        },
                )
            }
        }
    }
}
