/*
 * Renders the SIM status entry of a lazy list. Without permissions it shows a card that requests
 * call permission and then phone-state permission through AppState, or opens system settings
 * through state.hub. With permissions it lists the detected SIMs. Each permission callback passes
 * the caller's refresh state to bump.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.ussd.SimInfo

@Composable
internal fun LazyItemScope.SimsStatusItem(
    hasPerms: Boolean,
    sims: List<SimInfo>,
    state: AppState,
    context: Context,
    refresh: MutableIntState,
) {
        if (!hasPerms) {
            AppCard {
                Column(Modifier.padding(14.dp)) {
                    Text("إذن الاتصال", fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton("منح إذن الاتصال", onClick = {
                        state.ensureCallPermissions {
                            // The phone-state request runs only inside the call-permission
                            // callback, so the two prompts happen in order, and refresh is bumped
                            // once there and again when the phone-state callback fires.
                            state.ensurePhoneStatePermission { bump(refresh) }
                            bump(refresh)
                            // A call permission granted before returns true without the callback:
                            // the phone-state request then follows at once.
                        }.let { granted -> if (granted) state.ensurePhoneStatePermission { bump(refresh) } }
                    })
                    Spacer(Modifier.height(6.dp))
                    TextButton(onClick = { state.hub.openAppSettings(context) }) { Text("فتح إعدادات سيمبي") }
                }
            }
        } else {
            // An empty list means no SIM was found even though permissions are granted, so an
            // error-coloured notice is shown instead.
            if (sims.isEmpty()) {
                Text("لا توجد شرائح", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            } else {
                // Slots are zero-based and shown one-based, and a blank carrier name falls back to
                // the display name: slot 0 with carrier "" and display "A" gives "SIM 1: A", and
                // further SIMs are joined with "• ".
                Text("الشرائح المكتشفة: " + sims.joinToString("• ") { "SIM ${it.slot + 1}: " + it.carrierName.ifBlank { it.displayName } }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }

}
