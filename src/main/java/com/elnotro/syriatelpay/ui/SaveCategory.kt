/*
 * Writes a category through state.dao, inserting a new row for the current carrier when existing
 * is null, and otherwise updating a copy of existing with the new price, units and buy price.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.data.CategoryEntity

internal suspend fun saveCategory(existing: CategoryEntity?, state: AppState, kind: String, price: Double, units: Double, carrier: MutableState<Carrier>, buy: MutableState<String>) {

    if (existing == null) state.dao.insertCategory(CategoryEntity(carrier = carrier.value.name, kind = kind, price = price, units = units, buyPrice = state.moneyFromInput(parseNum(buy.value))))

    else state.dao.updateCategory(existing.copy(price = price, units = units, buyPrice = state.moneyFromInput(parseNum(buy.value))))

}
