/*
 * Reads a picked contact from its content URI, collects each row's phone and display-name strings,
 * and lets parseContactRows choose the number, which is applied to the phone field on the main
 * thread.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import android.net.Uri
import com.elnotro.syriatelpay.core.ParsedContact
import com.elnotro.syriatelpay.core.carrierForPhone
import com.elnotro.syriatelpay.core.parseContactRows
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickContactPhone(
    ctx: Context, uri: Uri,
    state: AppState, phoneState: androidx.compose.runtime.MutableState<String>
) {
    val parsed = try {
        val resolver = ctx.contentResolver
        val rows = ArrayList<Pair<String?, String?>>()
        // A null cursor, a thrown query error or no parseable row all leave parsed null, which
        // shows the error toast instead.
        resolver.query(uri, null, null, null, null)?.use { c ->
            val phoneIdx = c.getColumnIndex("data1")
            val nameIdx = c.getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME)
            while (c.moveToNext()) {
                // A missing column yields null in that slot rather than skipping the row.
                rows.add(
                    (if (phoneIdx >= 0) c.getString(phoneIdx) else null) to
                        (if (nameIdx >= 0) c.getString(nameIdx) else null)
                )
            }
            parseContactRows(rows)
        }
    } catch (e: Exception) {
        null
    }
    withContext(Dispatchers.Main) {
        if (parsed != null) applyPickedContact(state, phoneState, parsed)
        else state.showToast("الرقم المختار مو رقم سوري صالح", true)
    }
}

/** Like PayScreenCustomerPick for a phone contact: fills the number, selects its carrier and names it. */
internal fun applyPickedContact(state: AppState, phoneState: androidx.compose.runtime.MutableState<String>, contact: ParsedContact) {
    phoneState.value = contact.phone
    carrierForPhone(contact.phone)?.let { state.carrier = it; state.carrierManual = false }
    state.showToast("تم اختيار: ${contact.name.ifBlank { contact.phone }}")
}
