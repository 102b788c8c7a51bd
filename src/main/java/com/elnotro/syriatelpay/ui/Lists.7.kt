/*
 * Fills the customer form's name and phone fields from a contact picked in the system phone
 * picker, and reads field values out of Compose MutableState holders. The import launches a pick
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
import kotlinx.coroutines.withContext

internal fun customerNameText(
    nameState: MutableState<String>,
): String = nameState.value

internal fun customerPhoneText(
    phoneState: MutableState<String>,
): String = phoneState.value

internal fun customerThirdText(
    fieldState: MutableState<String>,
): String = fieldState.value

internal fun customerFourthText(
    fieldState: MutableState<String>,
): String = fieldState.value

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

/** Opens the system phone picker and imports the chosen contact into the form. */
private fun CustomerEditDialogImportFromContacts(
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
            // Read the picked row's display name and number off the main thread
            val contact = context.contentResolver.query(
                uri,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Columns 0 and 1 follow the projection order (display name, then number), and
                    // null cells become empty strings.
                    ParsedContact(cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty())
                } else {
                    null
                }
            }
            // Form state is written on the main thread. A null query result or an empty cursor
            // leaves contact null, so nothing is applied or reported.
            withContext(Dispatchers.Main) {
                if (contact != null) {
                    customerEditDialogApplyContact(state, nameState, phoneState, contact)
                }
            }
        }
    }
}
