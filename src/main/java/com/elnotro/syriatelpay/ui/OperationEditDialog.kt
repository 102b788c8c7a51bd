/*
 * Shows a dialog for editing or deleting one stored operation record. The form fields start from
 * the record's values. Saving converts and checks the numbers, then writes an updated copy through
 * the operation DAO inside state.io. Deleting first opens a second confirmation dialog. Both paths
 * show a toast and then call onDismiss.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.parseLogTs
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.data.OperationEntity

@Composable
fun OperationEditDialog(state: AppState, op: OperationEntity, onDismiss: () -> Unit) {
    // These remember calls take no keys, so the fields are filled from op only once; if this call
    // site later recomposes with a different op, the typed text stays.
    val name = remember { mutableStateOf(op.name) }
    val unitsStr = remember { mutableStateOf(state.balanceInput(op.units)) }
    // The price is shown in the form that moneyInput gives, and saving turns it back with
    // moneyFromInput, so the two must stay paired; units are paired the same way through
    // balanceInput and balanceFromInput.
    val priceStr = remember { mutableStateOf(state.moneyInput(op.price)) }
    val noteStr = remember { mutableStateOf(op.note) }
    val dateStr = remember { mutableStateOf(op.dateStr) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("تعديل العملية") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                AppField(name.value, { name.value = it }, "الاسم")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(modifier = Modifier.weight(1f)) { AppField(unitsStr.value, { unitsStr.value = it }, "الوحدات", keyboardType = KeyboardType.Decimal) }
                    // The price field is labelled with the current currency label, so the user
                    // types the amount in that unit.
                    Box(modifier = Modifier.weight(1f)) { AppField(priceStr.value, { priceStr.value = it }, state.currencyLabel, keyboardType = KeyboardType.Decimal) }
                }
                AppField(dateStr.value, { dateStr.value = it }, "التاريخ (يوم/شهر/سنة)")
                AppField(noteStr.value, { noteStr.value = it }, "ملاحظة", minLines = 2)
                // Phone, carrier and time are shown but cannot be edited; any carrier value other
                // than exactly "MTN" shows the other label.
                Text("الرقم: ${op.phone} • ${if (op.carrier == "MTN") "MTN" else "سيريتل"} • ${op.timeStr}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Button(onClick = {
                val u = state.balanceFromInput(parseNum(unitsStr.value))
                val p = state.moneyFromInput(parseNum(priceStr.value))
                if (u < 0 || p < 0) { state.showToast("القيم لا يمكن أن تكون سالبة", true); return@Button }
                // Keep the original timestamp when the edited date can't be parsed
                val newTs = parseLogTs(dateStr.value, op.timeStr, null) ?: op.ts
                state.io({
                    // The copy keeps every field not listed here, such as phone, carrier and
                    // timeStr; the toast and onDismiss are called right after state.io returns,
                    // not from inside its block.
                    state.dao.updateOperation(
                        op.copy(
                            name = name.value.trim(),
                            units = u, price = p,
                            dateStr = dateStr.value.trim(),
                            ts = newTs,
                            note = noteStr.value.trim()
                        )
                    )
                }); state.showToast("تم حفظ التعديلات"); onDismiss()
            }) { Text("حفظ") }
        },
        dismissButton = {
            Row {
                // This only raises the flag; the record is deleted only from the confirmation
                // dialog below.
                TextButton(onClick = { showDeleteConfirm.value = true }) { Text("حذف") }
                TextButton(onClick = onDismiss) { Text("إلغاء") }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = MaterialTheme.colorScheme.surface
    )

    // Confirming calls onDismiss, which closes the whole edit dialog, while cancelling only clears
    // the flag and returns to the form.
    if (showDeleteConfirm.value) {
        ConfirmDialog(
            title = "حذف العملية",
            message = "حذف عملية ${op.name} (${state.moneyPlain(op.price)}) نهائياً؟",
            confirmLabel = "حذف",
            onConfirm = { state.io { state.deleteEditedOperation(op) }; state.showToast("تم حذف العملية"); onDismiss() },
            onDismiss = { showDeleteConfirm.value = false }
        )
    }

}
