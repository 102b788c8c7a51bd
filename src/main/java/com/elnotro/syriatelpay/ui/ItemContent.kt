/*
 * Draws one customer row in a lazy list: the customer at the given index is taken, a
 * remembered click handler from PayScreenCustomerPick is attached, and the row shows an avatar, the name,
 * an optional note, the number and a carrier chip. The row tint and the chip are both derived from
 * the customer's number.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.data.CustomerEntity

internal class ItemContent(private val items: List<CustomerEntity>, private val state: AppState, private val phone: MutableState<String>, private val showCustomers: MutableState<Boolean>) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Keyed only on the customer and state, so phone and showCustomers captured at first
        // composition are reused until one of those keys changes.
        val pick = remember(c, state) {
            PayScreenCustomerPick(c, state, phone, showCustomers)
        }
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(carrierTint(null, c.tel))
                .clickable(onClick = pick).padding(horizontal = 10.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank name falls back to the number, so an unnamed customer shows the number both
            // as title and on the last line.
            Avatar(c.name.ifBlank { c.tel })
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the space left after the avatar and chip, keeping
            // the chip at the row's end.
            Column(Modifier.weight(1f)) {
                Text(c.name.ifBlank { c.tel }, fontWeight = FontWeight.Bold, maxLines = 1)
                if (c.note.isNotBlank()) Text("📌 ${c.note}", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = noteColor(), maxLines = 1)
                Text(c.tel, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            CarrierChip(null, c.tel)
        }
    }
}
