/*
 * A button that first hides the permission help and then calls the hub's openAppSettings with the
 * given context.
 */
package com.elnotro.syriatelpay

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import com.elnotro.syriatelpay.ui.AppState
import com.elnotro.syriatelpay.ui.permissionSettingsLabel

@Composable
fun PermissionHelpSettingsButton(
    state: AppState,
    context: Context,
) {
    Button(onClick = { state.showPermissionHelp = false; state.hub.openAppSettings(context) }) { permissionSettingsLabel() }
}
