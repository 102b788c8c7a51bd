/*
 * Validates and saves the customer edit form. The phone is normalized once into phone, and that value
 * is used for validation, the duplicate check and the save. A blank form, an invalid typed number,
 * or a number already held by another customer each stop with an error toast. Otherwise
 * saveCustomer runs in state.io, a success toast shows and onDismiss closes the
 * form.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.data.CustomerEntity

@Composable
internal fun CustomerEditSaveButton(state: AppState, existing: CustomerEntity?, supplier: Boolean, onDismiss: () -> Unit, tel: MutableState<String>, name: MutableState<String>, note: MutableState<String>, opening: MutableState<String>) {
    Button(onClick = {
        val phone = normalizeSyrianPhone(tel.value)
        when {
            // Either a name or a phone is enough; the raw values are checked, so whitespace-only
            // input counts as empty.
            name.value.isBlank() && tel.value.isBlank() -> state.showToast("أدخل الاسم أو الرقم على الأقل", true)
            // Validation runs only when a number was typed, so a name-only customer is still
            // saved.
            tel.value.isNotBlank() && !isValidSyrianPhone(phone) -> state.showToast("رقم غير صحيح", true)
            else -> {
                // رقم مكرر لحساب آخر غير الحساب الجاري تعديله
                val dupEdit = state.customers.value.firstOrNull { it.tel == phone && phone.isNotBlank() && it.id != (existing?.id ?: -1L) }
                // Falling back to -1 means a new customer (existing null) is checked against
                // everyone, while an edit ignores its own record.
                if (dupEdit != null) {
                    state.showToast("الرقم مسجل أصلاً باسم «${dupEdit.name}»", true)
                    return@Button
                }
                // The toast and dismiss follow without checking any outcome of the save.
                state.io { saveCustomer(existing, state, phone, supplier, name, note, opening) }
                state.showToast("تم حفظ الحساب")
                onDismiss()
            }
        }
    }, content = { Text("  حفظ  ") })
}
