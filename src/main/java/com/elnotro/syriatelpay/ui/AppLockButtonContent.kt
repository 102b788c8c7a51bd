/*
 * Save button of the set-PIN form. It checks the two entered PINs, and when they pass it stores
 * the PIN, turns the lock on, closes the dialog and notifies the caller. A failed check only shows
 * an error toast and leaves the dialog open.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.data.Settings

@Composable
internal fun AppLockButtonContent(
    state: AppState,
    settings: Settings,
    bump: () -> Unit,
    pin: MutableState<String>,
    pin2: MutableState<String>,
    setPinDialog: MutableState<Boolean>,
    refresh: MutableIntState,
) {
    Button(onClick={
        when {
            // Checks run in order, so a PIN such as "12" is rejected for length even when both
            // fields match.
            pin.value.length<4 -> state.showToast("\u0627\u0644\u0631\u0645\u0632 4 \u0623\u0631\u0642\u0627\u0645 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644", true)
            pin.value!=pin2.value -> state.showToast("\u0627\u0644\u0631\u0645\u0632\u0627\u0646 \u063A\u064A\u0631 \u0645\u062A\u0637\u0627\u0628\u0642\u064A\u0646", true)
            else -> {
                // The PIN is stored before the lock is enabled, and then refresh is incremented
                // and bump called so the caller can react.
                settings.pin = pin.value
                settings.lockEnabled = true
                setPinDialog.value=false
                refresh.intValue++
                bump()
                state.showToast("\u062A\u0645 \u062A\u0641\u0639\u064A\u0644 \u0642\u0641\u0644 \u0627\u0644\u062A\u0637\u0628\u064A\u0642")
            }
        }
    }) { Text("\u062D\u0641\u0638") }
}
