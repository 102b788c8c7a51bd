/*
 * Fills the customer form's name and phone fields from a contact picked in the system phone
 * picker, through importContactsFromUri. The import launches a pick
 * intent through state.hub and queries the returned row on the IO dispatcher. It then switches to
 * Main, where customerEditDialogApplyContact writes the form state and shows a toast.
 */
package com.elnotro.syriatelpay.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.ParsedContact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Copies a picked contact into the customer form. The name is only overwritten
 * when the contact has one.
 */
internal fun customerEditDialogApplyContact(
    state: AppState,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    contact: ParsedContact,
) {
    // A blank contact name keeps whatever name the form already holds, while the phone is always
    // replaced, even with an empty string.
    if (contact.name.isNotBlank()) setCustomerName(nameState, contact.name)
    setCustomerPhone(phoneState, contact.phone)
    // When the name is blank, the toast shows the phone number instead.
    state.showToast(
        "تم استيراد ${contact.name.ifBlank { contact.phone }}",
    )
}

private fun setCustomerName(nameState: MutableState<String>, name: String) { nameState.value = name }

private fun setCustomerPhone(phoneState: MutableState<String>, phone: String) { phoneState.value = phone }

/** Opens the system phone picker and imports the chosen contact into the form. */
internal fun CustomerEditDialogImportFromContacts(
    state: AppState,
    scope: CoroutineScope,
    context: Context,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
) {
    // Picking from the Phone data URI returns a single number row rather than a whole contact.
    val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
    state.hub.startActivityForResult(
        intent,
        {
            state.showToast("ما قدرت افتح منتقي جهات الاتصال", true)
        },
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@startActivityForResult
        val uri = result.data?.data
        if (uri == null) {
            state.showToast("ما وصل رقم من المنتقي، جرّب مرة تانية", true)
            return@startActivityForResult
        }
        scope.launch(Dispatchers.IO) {
            // Reads the picked row off the main thread; importContactsFromUri fills the form on Main.
            importContactsFromUri(context, uri, state, nameState, phoneState)
        }
    }
}
