/*
 * Builds the add/edit customer dialog from four remembered text states (name, phone, note, opening
 * balance), seeded from the existing customer or left blank for a new one. The form fields edit
 * these states in place, and the contacts button fills name and phone through
 * CustomerEditDialogImportFromContacts. All four states, the existing entity and the supplier flag
 * go to CustomerEditSaveButton,
 * which supplies the confirm action. Cancelling calls onDismiss without reading the states.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elnotro.syriatelpay.core.capPhoneInput
import com.elnotro.syriatelpay.data.CustomerEntity

// Dialog for adding or editing a customer: name, phone, opening balance and note,
// plus a button that fills name and phone from the device contacts.
@Composable
fun CustomerEditDialog(
    state: AppState,
    existing: CustomerEntity?,
    onDismiss: () -> Unit
) {
    // remember keeps each field's text across recompositions, so a later change to existing does
    // not reset what the user typed; a null existing gives empty strings.
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val phone = remember { mutableStateOf(existing?.tel ?: "") }
    val note = remember { mutableStateOf(existing?.note ?: "") }
    // A zero opening balance starts as an empty field
    val opening = remember {
        // A non-zero balance is shown as text produced by state.moneyInput.
        mutableStateOf(existing?.takeIf { it.openingBalance != 0.0 }?.let { state.moneyInput(it.openingBalance) } ?: "")
    }
    // The supplier flag comes only from existing and cannot be changed in this form; a new
    // customer gets false.
    val isSupplier = existing?.isSupplier == true
    val ctx = LocalContext.current
    // The scope and both name and phone states go to CustomerEditDialogImportFromContacts, so imported values land
    // directly in the fields.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) "زبون جديد" else "تعديل الزبون") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // The title reads as new when existing is null and as edit otherwise.
                OutlinedButton(
                    onClick = {
                        CustomerEditDialogImportFromContacts(state, scope, ctx, name, phone)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("استيراد من جهات الاتصال") }
                AppField(name.value, { name.value = it }, "الاسم")
                AppField(
                    phone.value,
                    { phone.value = capPhoneInput(it) },
                    "رقم الموبايل",
                    keyboardType = KeyboardType.Phone
                )

                // The balance stays raw text here; the label shows state.currencyLabel.
                AppField(
                    opening.value,
                    { opening.value = it },
                    "رصيد سابق / دين قديم (${state.currencyLabel})",
                    keyboardType = KeyboardType.Decimal
                )
                AppField(note.value, { note.value = it }, "ملاحظة", singleLine = false, minLines = 2)
            } // end form column
        },
        confirmButton = { CustomerEditSaveButton(state, existing, isSupplier, onDismiss, phone, name, note, opening) },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("إلغاء") }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(20.dp)
    )
}
