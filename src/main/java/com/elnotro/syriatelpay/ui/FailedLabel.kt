/*
 * Draws the failed toggle button's label, naming the action a press performs: unmarking a failed
 * operation, or marking any other one as failed.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.elnotro.syriatelpay.data.OperationEntity

// Label of the failed toggle button.
internal class FailedLabel(
    private val op: OperationEntity
) {
    @Composable
    fun RowScope.Content() {
        Text(if (op.failed) "↩ ليست فاشلة" else "فاشلة", fontSize = 12.sp)
    }
}
