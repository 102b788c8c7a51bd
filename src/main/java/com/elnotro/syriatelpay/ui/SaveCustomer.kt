/*
 * Inserts a new customer when existing is null and otherwise updates a copy of it. Both paths trim
 * the name and note, and both turn the opening text into money through parseNum and then
 * moneyFromInput.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.data.CustomerEntity

suspend fun saveCustomer(
    existing: CustomerEntity?,
    state: AppState,
    tel: String,
    supplier: Boolean,
    name: MutableState<String>,
    note: MutableState<String>,
    opening: MutableState<String>
) {
    // A blank name falls back to the number.
    if (existing == null) {
        state.dao.insertCustomer(CustomerEntity(tel = tel, name = name.value.trim().ifBlank { tel }, note = note.value.trim(), isSupplier = supplier, openingBalance = state.moneyFromInput(parseNum(opening.value))))
    } else {
        // copy keeps every field of existing that is not listed here, such as its id, and replaces
        // its tel with tel.
        state.dao.updateCustomer(existing.copy(name = name.value.trim().ifBlank { tel }, tel = tel, note = note.value.trim(), isSupplier = supplier, openingBalance = state.moneyFromInput(parseNum(opening.value))))
    }
}
