package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.data.CustomerEntity

/**
 * A reusable () -> Unit whose invoke stores the captured customer into the editOf state.
 */
internal class OpenCustomerEdit(private val customer: CustomerEntity, private val editOf: MutableState<CustomerEntity?>) : () -> Unit { override fun invoke() { editOf.value = customer } }
