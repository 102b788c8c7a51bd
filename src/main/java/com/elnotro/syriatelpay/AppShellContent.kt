/*
 * Builds the PIN form shown before balances are revealed. With a PIN already set it asks for that
 * PIN; otherwise it asks for a new PIN twice. It also offers a biometric button. The entered text
 * and the error live in states the caller owns, so the caller does the checking.
 *
 * Chooses which screen fills the shell body from the tab index and connects each screen's
 * callbacks to shared shell state. Navigation mostly works by writing state.tab or the
 * MutableState holders passed in, which the caller owns and reads to show dialogs or prefill the
 * pay screen. Pay is reached through openPay in three ways: with no prefill, with a phone from the
 * log or customer lists, or with a category's units after that category's carrier has been forced
 * onto state.
 */
package com.elnotro.syriatelpay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.ui.AppField
import com.elnotro.syriatelpay.ui.AppState
import com.elnotro.syriatelpay.ui.CategoriesScreen
import com.elnotro.syriatelpay.ui.CustomersScreen
import com.elnotro.syriatelpay.ui.HomeScreen
import com.elnotro.syriatelpay.ui.LogScreen
import com.elnotro.syriatelpay.ui.PayScreen
import com.elnotro.syriatelpay.ui.SecondaryButton
import com.elnotro.syriatelpay.ui.SettingsScreen

@Composable
fun PinRevealForm(
    hasPin: Boolean,
    state: AppState,
    pin: MutableState<String>,
    pinError: MutableState<String?>,
    pin2: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (hasPin) "أدخل رمز PIN أو استخدم بصمتك لإظهار الأرصدة والأرباح." else "حتى يضل رصيدك مخفي عن غيرك، عيّن رمز PIN أولاً (أو فعّل البصمة من قفل التطبيق).",
            fontSize = 13.sp,
        )
        // Keeps only digits, at most eight of them, so pasting "12a3456789" stores "12345678". Any
        // edit clears the shown error.
        AppField(pin.value, { pin.value = it.filter(Char::isDigit).take(8); pinError.value = null }, "رمز PIN",
            keyboardType = KeyboardType.NumberPassword, singleLine = true)
        // The confirmation field appears only when setting a new PIN.
        if (!hasPin) AppField(pin2.value, { pin2.value = it.filter(Char::isDigit).take(8); pinError.value = null }, "أعد إدخال الرمز",
            keyboardType = KeyboardType.NumberPassword, singleLine = true)
        pinError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        // Does nothing when no biometric handler is set.
        SecondaryButton("استخدام البصمة / الوجه", onClick = { state.biometricReveal?.invoke() })
    }
}

/** The tabbed body of the shell: 0 home · 1 pay · 2 categories ·
 *  3 log · 4 customers · anything else settings.
 *  [openPay] opens the pay tab with an optional phone / units prefill;
 *  [balanceInquiry] asks the balance of one carrier line. */
@Composable
internal fun AnimatedContentScope.AppShellContent(
    tab: Int,
    state: AppState,
    initialPhone: MutableState<String?>,
    initialUnits: MutableState<String?>,
    showBalanceChoice: MutableState<Boolean>,
    summaryOf: MutableState<OperationEntity?>,
    customerOf: MutableState<CustomerEntity?>,
    openPay: (phone: String?, units: String?) -> Unit,
    balanceInquiry: (Carrier) -> Unit,
) {
    // Shared "pay a category" action: pick the category's carrier, prefill the units and go.
    val openPayUnits = { carrier: Carrier, _: String, cat: CategoryEntity ->
        state.carrier = carrier; state.carrierManual = true
        openPay(null, state.balanceInput(cat.units))
        state.showToast(
            "▦ فئة ${state.unitsText(cat.units)} بسعر ${state.moneyPlain(cat.price)} " +
                "${state.currencyLabel} — أدخل الرقم ونفّذ")
    }
    // Used by the log and customer lists; it prefills only the phone and leaves units null.
    val openPayPhone = { p: String ->
        openPay(p, null)
    }
    when (tab) {
        // A balance tap asks directly only when exactly one carrier is enabled; with none or
        // several, the choice flag is raised instead. Opening a customer looks the id up in the
        // loaded list and falls back to the customers tab when no match is found.
        0 -> HomeScreen(state,
            onNewTransfer = { openPay(null, null) },
            onBalance = {
                val enabled = state.enabledCarriers()
                if (enabled.size == 1) balanceInquiry(enabled[0])
                else showBalanceChoice.value = true    // which carrier line to ask?
            },
            onAddCustomer = { state.tab = 4 },
            onOpenOperation = { summaryOf.value = it },
            onOpenCustomer = { id ->
                customerOf.value = state.customers.value.firstOrNull { it.id == id }
                if (customerOf.value == null) state.tab = 4
            },
            onClose = { state.tab = 3 },
        )
        // Prefill values are read from the shared holders, and the screen gets callbacks that
        // reset each holder to null.
        1 -> PayScreen(state,
            initialPhone = initialPhone.value,
            onClearInitialPhone = { initialPhone.value = null },
            initialUnits = initialUnits.value,
            onClearInitialUnits = { initialUnits.value = null },
            onManageCategories = { state.tab = 2 },
        )
        2 -> CategoriesScreen(state, onTapCategory = openPayUnits)
        3 -> LogScreen(state, onRetransfer = openPayPhone)
        4 -> CustomersScreen(state, onTransferTo = openPayPhone)
        else -> SettingsScreen(state)
    }
}
