/*
 * Wraps a call to payScreenCustomerAction in a no-argument function object. The constructor
 * captures the profile, the app state, the scope, the carrier, the customer, two numbers, an item
 * list and fourteen mutable states. Each invoke passes all of them along unchanged. Nothing is
 * evaluated when the object is built, so every invocation hands over the same captured references.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import kotlinx.coroutines.CoroutineScope

// Holds the values captured by the pay screen and forwards them, in order, to payScreenCustomerAction.
class PayScreenCustomerAction(
    val profile: ProfileEntity,
    val state: AppState,
    val firstNumber: Int,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val carrier: Carrier,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val eighthState: MutableState<*>,
    val customer: CustomerEntity,
    val secondNumber: Int,
    val ninthState: MutableState<*>,
    val items: List<*>,
    val tenthState: MutableState<*>,
    val eleventhState: MutableState<*>,
    val twelfthState: MutableState<*>,
    val thirteenthState: MutableState<*>,
    val fourteenthState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        // Arguments go in constructor order, and that order must match payScreenCustomerAction's
        // parameters by position. The many MutableState<*> parameters share one type, so swapping
        // two of them would still compile.
        return payScreenCustomerAction(
            profile, state, firstNumber, scope, firstState, carrier, secondState, thirdState, fourthState,
            fifthState, sixthState, seventhState, eighthState, customer, secondNumber, ninthState, items,
            tenthState, eleventhState, twelfthState, thirteenthState, fourteenthState,
        )
    }
}
