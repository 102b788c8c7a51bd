/*
 * Draws the debt toggle button's label inside a row, worded as the action a press performs:
 * collect everything on a debt, otherwise mark it as debt.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.elnotro.syriatelpay.data.OperationEntity

// Label of the debt toggle button.
internal class DebtLabel(
    private val op: OperationEntity
) {
    @Composable
    fun RowScope.Content() {
        Text(if (op.debt) "قبض الكل" else "دين", fontSize = 12.sp)
    }
}
