/*
 * A USSD profile's card and its edit dialog. The card shows the name, carrier, SIM and transfer
 * template and opens the dialog through the shared editing holder. The dialog edits the templates
 * and visibility of the profile, and the carrier-wide settings the codes need: the SIM slot and
 * the secrets "pass", "dist" and "cashpass" that fill {pass}, {dist} and {cashpass}.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.data.ProfileEntity

/**
 * Any carrier string other than "MTN" gets the Syriatel label, so an empty or unknown carrier also
 * reads as Syriatel.
 */
private fun carrierLabel(carrier: String) = if (carrier == "MTN") "MTN" else "سيريتل"

/**
 * The SIM shown comes from the carrier-wide setting, not from the profile's own simSlot field.
 * Tapping the edit button only stores this profile in the shared editing holder. The settings
 * screen renders ProfileEditDialog while that holder is non-null.
 */
@Composable
internal fun ProfileCardContent(profile: ProfileEntity, state: AppState, editing: MutableState<ProfileEntity?>) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(profile.name, fontWeight = FontWeight.ExtraBold)
            // Slots are zero-based in settings, so a stored 1 prints as "SIM 2". The hidden marker
            // is appended only when visible is false.
            Text(
                carrierLabel(profile.carrier) + " • SIM ${state.settings.simSlotFor(profile.carrier) + 1}" +
                    (if (profile.visible) "" else " • مخفي"),
                fontSize = 12.sp, color = MutedColor,
            )
            Text(profile.transferTemplate, fontSize = 12.sp, color = MutedColor)
        }
        TextButton({ editing.value = profile }) { Text("تعديل") }
    }
}

/** A masked text field for a PIN or a USSD secret. */
@Composable
internal fun SecretField(value: String, onValueChange: (String) -> Unit, label: String, number: Boolean = false) {
    // The number flag only switches the keyboard to NumberPassword. The transformation masks what
    // is drawn, while the value passed to onValueChange stays the typed text.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.NumberPassword else KeyboardType.Password),
        shape = RoundedCornerShape(14.dp),
    )
}

/**
 * Every field is copied into local state once, when the dialog enters composition. Edits stay
 * local until Save, and dismissing or cancelling drops them. Slot and secrets are stored per
 * carrier, so saving them changes them for every profile of that carrier, not just this one.
 */
@Composable
internal fun ProfileEditDialog(state: AppState, profile: ProfileEntity, onDismiss: () -> Unit) {
    val settings = state.settings
    val c = profile.carrier
    var name by remember { mutableStateOf(profile.name) }
    var transfer by remember { mutableStateOf(profile.transferTemplate) }
    var balance by remember { mutableStateOf(profile.balanceTemplate) }
    var visible by remember { mutableStateOf(profile.visible) }
    // The slot is seeded from the carrier's setting rather than from profile.simSlot. This way the
    // dialog always opens on the SIM that is actually dialled.
    var slot by remember { mutableStateOf(settings.simSlotFor(c)) }
    var pass by remember { mutableStateOf(settings.secret(c, "pass")) }
    var dist by remember { mutableStateOf(settings.secret(c, "dist")) }
    var cashpass by remember { mutableStateOf(settings.secret(c, "cashpass")) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("تعديل ${profile.name}", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(
                Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AppField(name, { name = it }, "الاسم")
                AppField(transfer, { transfer = it }, "كود التحويل", forceLtr = true)
                AppField(balance, { balance = it }, "كود الرصيد", forceLtr = true)
                ToggleRow("ظاهر في شاشة الدفع", visible) { visible = it }
                Text("شريحة ${carrierLabel(c)}", fontWeight = FontWeight.Bold)
                Segmented(listOf("SIM 1", "SIM 2"), slot, { slot = it })
                Text("أسرار ${carrierLabel(c)} (لكل ملفات هذا المشغّل)", fontWeight = FontWeight.Bold)
                SecretField(pass, { pass = it }, "كلمة السر {pass}")
                SecretField(dist, { dist = it }, "رمز الموزّع {dist}")
                SecretField(cashpass, { cashpass = it }, "كلمة سر الكاش {cashpass}")
            }
        },
        confirmButton = {
            TextButton({
                // A blank transfer template stops the save before anything is written. A toast is
                // shown, no setting changes, and the dialog stays open.
                if (transfer.isBlank()) { state.showToast("كود التحويل مطلوب", true); return@TextButton }
                // The carrier-wide settings are written first, directly on this thread. All three
                // secrets are written even when unchanged, and blank ones are stored as entered.
                settings.setSimSlotFor(c, slot)
                settings.setSecret(c, "pass", pass)
                settings.setSecret(c, "dist", dist)
                settings.setSecret(c, "cashpass", cashpass)
                // Name, transfer and balance templates are trimmed. A name that trims to blank
                // keeps the old name, so "  " leaves profile.name as it was. simSlot is copied
                // from the chosen carrier slot, which keeps the profile's field in step with the
                // setting.
                val updated = profile.copy(
                    name = name.trim().ifBlank { profile.name }, transferTemplate = transfer.trim(),
                    balanceTemplate = balance.trim(), visible = visible, simSlot = slot,
                )
                // The database write runs through state.io. The toast and the dismiss follow at
                // once, without waiting for the write to finish.
                state.io { state.dao.updateProfile(updated) }
                state.showToast("تم حفظ الملف")
                onDismiss()
            }) { Text("حفظ", fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onDismiss) { Text("إلغاء") } },
    )
}
