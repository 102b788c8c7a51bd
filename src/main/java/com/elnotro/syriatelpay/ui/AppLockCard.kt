/*
 * The app-lock card: a switch that turns the lock at start on or off, and a button that opens the
 * set-PIN form, whose save button is AppLockButtonContent. Turning the lock on while no PIN is
 * saved opens the form instead. The local refresh counter re-reads the saved PIN and flag after a
 * save, and bump tells the settings screen.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun AppLockCard(state: AppState, bump: () -> Unit) {
    val settings = state.settings
    val refresh = remember { mutableIntStateOf(0) }
    val setPinDialog = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val pin2 = remember { mutableStateOf("") }
    val lockOn = remember(refresh.intValue) { settings.lockEnabled }
    val hasPin = remember(refresh.intValue) { settings.pin.isNotBlank() }
    val openForm = { pin.value = ""; pin2.value = ""; setPinDialog.value = true }

    AppCard {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ToggleRow("قفل التطبيق برمز عند الفتح", lockOn) {
                if (it && !hasPin) openForm()
                else { settings.lockEnabled = it; refresh.intValue++; bump() }
            }
            SecondaryButton(if (hasPin) "تغيير رمز القفل" else "تعيين رمز القفل") { openForm() }
        }
    }

    if (setPinDialog.value) AlertDialog(
        onDismissRequest = { setPinDialog.value = false },
        title = { Text("رمز قفل التطبيق", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SecretField(pin.value, { pin.value = it.filter(Char::isDigit) }, "الرمز", number = true)
                SecretField(pin2.value, { pin2.value = it.filter(Char::isDigit) }, "تأكيد الرمز", number = true)
            }
        },
        confirmButton = { AppLockButtonContent(state, settings, bump, pin, pin2, setPinDialog, refresh) },
        dismissButton = { TextButton({ setPinDialog.value = false }) { Text("إلغاء") } },
    )
}
