/*
 * Saves a favorite record built from the current number, carrier, and the parsed units and price
 * fields, using the DAO held by AppState.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState

import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.FavoriteEntity

internal suspend fun saveFavorite(
    state: AppState,
    resolvedCustomer: CustomerEntity?,
    phone: String,
    kind: String,
    unitsField: MutableState<String>,
    priceField: MutableState<String>,
) {
    val dao = state.dao
    // If no customer was resolved, the favorite is stored with an empty name.
    val customerName = resolvedCustomer?.name.orEmpty()
    val carrierName = state.carrier.name
    // Both fields are parsed from raw text first, then converted by AppState into the stored units
    // and money values.
    val productUnits = state.balanceFromInput(parseNum(unitsField.value))
    val totalPrice = state.moneyFromInput(parseNum(priceField.value))
    dao.insertFavorite(
        FavoriteEntity(
            name = customerName,
            phone = phone,
            carrier = carrierName,
            kind = kind,
            amount = productUnits,
            price = totalPrice,
        ),
    )
}
