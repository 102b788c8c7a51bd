/*
 * Click handler for picking a customer on the pay screen. It writes the normalized phone number
 * into the phone field and, when that number maps to a carrier, selects it automatically. It then
 * closes the customer list and shows a toast naming the customer, or the tel if the name is blank.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.carrierForPhone
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.data.CustomerEntity

internal
class PayScreenCustomerPick(private val customer: CustomerEntity ,
		private val state: AppState ,
		private val phoneState: MutableState<String> ,
		private val showCustomersState: MutableState<Boolean> ,
) : ()->Unit {

    override fun invoke() {
        phoneState.value = normalizeSyrianPhone( customer.tel )

        val c = carrierForPhone( phoneState.value )
        // If no carrier is found, the current carrier and the carrierManual flag stay as they
        // were.
        if ( c != null ) {
            state.carrier = c
            state.carrierManual = false
        }

        showCustomersState.value = false
        state.showToast( "تم اختيار: ${customer.name.ifBlank { customer.tel }}" )
    }

}
