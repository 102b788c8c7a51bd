/*
 * Lets the user record a top-up sale by hand through a dialog and stores it. ManualOperationDialog
 * keeps the form fields in remembered state and checks them when the confirm button is pressed. It
 * then hands the values to saveManualOperation through state.io. saveManualOperation always
 * inserts one sale row marked with source "manual". For a debt sale it also adds the units to an
 * existing debt for the same carrier and phone, or creates a new debt.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.carrierForPhone
import com.elnotro.syriatelpay.core.capPhoneInput
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.core.parseNum

@Composable
fun ManualOperationDialog(state: AppState, onDismiss: () -> Unit) {
    // Each field is remembered only while the dialog stays in composition, so reopening the dialog
    // starts with an empty form and debt unchecked.
    val phone = remember { mutableStateOf("") }
    val units = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val debt = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                val p = normalizeSyrianPhone(phone.value)
                val b = state.balanceFromInput(parseNum(units.value))
                val s = state.moneyFromInput(parseNum(price.value))
                when {
                    // The phone is checked before the amounts, so an invalid number shows only the
                    // phone error even when the amounts are also zero.
                    !isValidSyrianPhone(p) -> state.showToast("رقم غير صحيح", true)
                    // The zero check runs on the converted values b and s, not on the raw text, so
                    // anything parseNum and the state converters turn into 0 or less is rejected.
                    b <= 0.0 || s <= 0.0 -> state.showToast("أدخل وحدات وسعراً أكبر من صفر", true)
                    else -> {
                        // Fall back to the currently selected carrier when the number's prefix is unknown
                        val c = carrierForPhone(p) ?: state.carrier
                        // One timestamp feeds the sale's dateTime, dateStamp and month and any new
                        // debt's createdAt, so all of them agree.
                        val now = System.currentTimeMillis()
                        // debt and note are passed as state holders, so saveManualOperation reads
                        // their values when it runs.
                        state.io { saveManualOperation(state, now, c, p, b, s, debt, note) }
                        state.showToast("تمت إضافة العملية")
                        onDismiss()
                    }
                }
            }) { Text("إضافة") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("عملية يدوية", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // capPhoneInput is applied on every keystroke, so the stored text is already
                // capped before normalizeSyrianPhone runs on confirm.
                AppField(value = phone.value, onValueChange = { phone.value = capPhoneInput(it) }, label = "رقم الموبايل", keyboardType = KeyboardType.Phone)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) { AppField(value = units.value, onValueChange = { units.value = it }, label = "الوحدات", keyboardType = KeyboardType.Decimal) }
                    // The price field is labelled with the current currency label, and its value
                    // goes through moneyFromInput.
                    Box(Modifier.weight(1f)) { AppField(value = price.value, onValueChange = { price.value = it }, label = state.currencyLabel.toString(), keyboardType = KeyboardType.Decimal) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = debt.value, onCheckedChange = { debt.value = it })
                    Text("تسجيل كدين")
                }
                AppField(value = note.value, onValueChange = { note.value = it }, label = "ملاحظة")
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

private suspend fun saveManualOperation(
    state: AppState,
    now: Long,
    c: Carrier,
    p: String,
    b: Double,
    s: Double,
    debt: MutableState<Boolean>,
    note: MutableState<String>,
) {
    val dao = state.db.dao()
    // The sale row is written before any debt handling, so it is saved whether or not the debt
    // branch follows.
    dao.insertSales(
        listOf(
            SaleEntity(
                dateTime = now,
                dateStamp = startOfDayMs(now),
                month = monthKey(now),
                carrier = c,
                phone = p,
                balanceAmount = b,
                salePrice = s,
                isDebt = debt.value,
                note = note.value.trim(),
                source = "manual",
            ),
        ),
    )
    if (debt.value && b > 0) {
        // Only the first debt with the same carrier and phone is used. For example, an existing
        // debt of 50 units plus b = 20 becomes 70. Its sellUnitPrice is kept, and its note is
        // replaced only by a non-blank new note.
        val existing = dao.debtsOnce().find { de -> de.carrier == c && de.phone == p }
        if (existing != null) {
            dao.updateDebt(existing.copy(remainingBalanceUnits = existing.remainingBalanceUnits + b, note = note.value.ifBlank { existing.note }))
        } else {
            // A new debt's unit price is derived from the sale, for example s = 5000 and b = 10
            // gives 500. The b > 0 condition keeps this division from dividing by zero.
            dao.upsertDebt(
                DebtEntity(
                    carrier = c,
                    phone = p,
                    remainingBalanceUnits = b,
                    sellUnitPrice = s / b,
                    note = note.value.ifBlank { "دين إضافي" },
                    createdAt = now,
                ),
            )
        }
    }
}
