package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.data.CustomerEntity

/**
 * A reusable () -> Unit whose invoke stores the captured customer into the detailOf state.
 */
internal class OpenCustomerDetail(private val customer: CustomerEntity, private val detailOf: MutableState<CustomerEntity?>) : () -> Unit { override fun invoke() { detailOf.value = customer } }
