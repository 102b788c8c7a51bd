/*
 * Builds the PIN form shown before balances are revealed. With a PIN already set it asks for that
 * PIN; otherwise it asks for a new PIN twice. It also offers a biometric button. The entered text
 * and the error live in states the caller owns, so the caller does the checking.
 */
package com.elnotro.syriatelpay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.ui.AppField
import com.elnotro.syriatelpay.ui.AppState
import com.elnotro.syriatelpay.ui.SecondaryButton

@Composable
fun appShellContent(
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
