/*
 * A text button that only hides the permission help by clearing its flag in the shared state.
 */
package com.elnotro.syriatelpay

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.elnotro.syriatelpay.ui.AppState
import com.elnotro.syriatelpay.ui.permissionHelpDismissLabel

@Composable
fun PermissionHelpDismissButton(state: AppState) {
    TextButton(onClick = { state.showPermissionHelp = false }) { permissionHelpDismissLabel() }
}
