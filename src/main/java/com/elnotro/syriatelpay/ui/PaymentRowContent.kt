/*
 * Draws the lazy-list row for the payment at a given index, as a composable function object that
 * receives the item scope and the index. The row shows a bold label picked by isPurchase, the date
 * and amount formatted by state, and an icon button, with an optional note line beneath.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.data.PaymentEntity

private class PaymentRowContent(
    val items: List<PaymentEntity>,
    val state: AppState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val payment = items[index]
        // Keyed on both state and payment, so the click action is rebuilt only when one of them
        // changes.
        val openPaymentEditor = remember(state, payment) {
            PaymentRowAction(state, payment)
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the label all the leftover width, which pushes the date and amount to
            // the end of the row.
            Text(
                if (payment.isPurchase) "شراء" else "دفعة",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
            )
            Text(
                "${state.dateStr(payment.ts)} • ${state.money(payment.amount)}",
                fontSize = 12.sp,
            )
            IconButton(onClick = openPaymentEditor, content = {})
        }
        // A note that is blank or only whitespace adds no second line.
        if (payment.note.isNotBlank()) {
            Text(payment.note, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}
