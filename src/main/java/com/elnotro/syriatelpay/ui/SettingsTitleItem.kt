/*
 * Renders a card that lists the user's own phone numbers, each with a delete button, followed by a
 * form for adding one more. The list is read from state.ownNumbers() as phone-to-name pairs and is
 * always written back whole through saveOwnNumbers. Each change first saves the list and then
 * increments refresh.intValue. Because this composable reads that counter, the increment makes it
 * recompose and reread the saved numbers.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.carrierForPhone
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.normalizeSyrianPhone

@Composable
internal fun LazyItemScope.SettingsTitleItem(state: AppState, refresh: MutableIntState) {
    SectionTitle("أرقامي")
        AppCard {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val own = state.ownNumbers()
                own.forEach { (phone, optionalName) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only MTN gets its own label; any other carrier result shows the Syriatel
                        // label.
                        val c = carrierForPhone(phone).let { if (it == Carrier.MTN) "MTN" else "سيرياتل" }
                        // A blank or whitespace-only name falls back to a default label.
                        Text("$c ${optionalName.ifBlank { "رقمي" }} — $phone", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        // The filter drops every entry with this phone, so duplicate entries
                        // disappear together.
                        TextButton(onClick = { state.saveOwnNumbers(own.filter { it.first != phone }); refresh.intValue++ }) { Text("حذف") }
                    }
                }
                // Input fields are reset whenever the refresh counter changes
                var phone by remember(refresh.intValue) { mutableStateOf("") }
                // Keying both fields on the counter also clears them after a deletion, not only
                // after an addition.
                var name by remember(refresh.intValue) { mutableStateOf("") }
                AppField(phone, { phone = it }, "رقمي", keyboardType = KeyboardType.Phone)
                AppField(name, { name = it }, "اسم الرقم")
                // The normalized number is used both for validation and for the duplicate check.
                // Re-adding an existing number therefore replaces its name rather than duplicating
                // it. Invalid input shows an error toast and keeps the typed values.
                PrimaryButton("إضافة رقمي", onClick = {
                    val clean = normalizeSyrianPhone(phone)
                    if (!isValidSyrianPhone(clean)) { state.showToast("رقم غير صحيح", true); return@PrimaryButton }
                    state.saveOwnNumbers(own.filter { it.first != clean } + (clean to name.trim()))
                    phone = ""; name = ""; refresh.intValue++; state.showToast("تمت الإضافة")
                })
            }
        }
    
}
