/*
 * Shows a people icon and its word in the carrier's primary colour; tapping it sets the caller-owned
 * showCustomersState to true, and nothing here sets it back to false.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PayCarrierIconButton(
    showCustomersState: MutableState<Boolean>,
    cc: CarrierColors,
) {
    IconButton(
        onClick = { showCustomersState.value = true },
        content = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                AppIcon("people", Modifier.size(20.dp), cc.primary)
                Text("الزبائن", color = cc.primary, fontSize = 9.sp)
            }
        }
    )
}
