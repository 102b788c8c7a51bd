/*
 * Shows a people icon in the carrier's primary colour; tapping it sets the caller-owned
 * showCustomersState to true, and nothing here sets it back to false.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun PayCarrierIconButton(
    showCustomersState: MutableState<Boolean>,
    cc: CarrierColors,
) {
    IconButton(
        onClick = { showCustomersState.value = true },
        content = {
            AppIcon("people", Modifier.size(26.dp), cc.primary)
        }
    )
}
