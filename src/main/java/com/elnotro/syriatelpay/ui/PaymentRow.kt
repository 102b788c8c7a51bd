/*
 * Renders one payment as a list row. The left column shows the customer label, the customer's note
 * if there is one, and the date with the payment note. The right side holds a carrier chip, an
 * amount badge and a delete button.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.PaymentEntity

@Composable
internal fun PaymentRow(state: AppState, pay: PaymentEntity, cust: CustomerEntity?) {
    Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank customer name falls back to the phone number, and a missing customer shows a
            // fixed placeholder label instead.
            val custName = cust?.let { if (it.name.isBlank()) it.tel else it.name } ?: "زبون"
            Text(custName, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            cust?.note?.takeIf { it.isNotBlank() }?.let { Text("📌 $it", fontSize = 11.sp, color = noteColor(), fontWeight = FontWeight.Bold) }
            // The bullet separator is added only when the payment note is non-blank, so a blank
            // note leaves the date alone.
            val note = if (pay.note.isNotBlank()) " • ${pay.note}" else ""
            Text("${state.dateStr(pay.ts)}$note", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The chip needs the customer's phone, so it is skipped when cust is null, while the
        // spacer still renders.
        cust?.let { CarrierChip(null, it.tel) }
        Spacer(Modifier.width(6.dp))
        StatusBadge(state.money(pay.amount), SuccessGreen)
        // Deletion starts on the first tap, with no confirmation step.
        // The DAO delete runs inside state.io, not directly in the click handler.
        IconButton(onClick = DeletePaymentAction(state, pay)) { Icon(Icons.Filled.Delete, "حذف الدفعة") }
    }
}
