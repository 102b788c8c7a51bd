/*
 * Renders one stored operation as a tappable card for a list, tinted by carrierTint from its
 * carrier and phone. The failed and debt flags pick one colour scheme, gray, red or green, that
 * the avatar, amount and badge share. Units and price are formatted through AppState, and a note
 * strip is added under the main row when the operation has one.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.data.OperationEntity

// Draws one operation as a card with an avatar, the party's name and phone,
// the carrier chip, the amount and a status badge.
@Composable
fun OperationRow(state: AppState, op: OperationEntity, onClick: () -> Unit) {
    AppCard(
        onClick = onClick,
        containerColor = carrierTint(op.carrier, op.phone),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar label falls back to the phone when the name is blank. Failed is checked
            // before debt, so a failed debt still shows gray.
            Avatar(
                op.name.ifBlank { op.phone },
                if (op.failed) Color.Gray else if (op.debt) SyriatelRed else SuccessGreen,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column whatever width the avatar and amount column leave, so a
            // long name is cut to one line instead of pushing the amount off the card.
            Column(Modifier.weight(1f)) {
                // The title falls back from name to phone, then to a dash when both are blank.
                Text(
                    op.name.ifBlank { op.phone.ifBlank { "—" } },
                    fontWeight = FontWeight.ExtraBold,
                    textDecoration = if (op.failed) TextDecoration.LineThrough else null,
                    maxLines = 1,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(op.phone, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    CarrierChip(op.carrier, op.phone)
                }
                // This reads as the unit count and the word for units, then the date and time, for
                // example "50 وحدة • date time".
                Text(
                    "${state.unitsText(op.units)} وحدة • ${op.dateStr} ${op.timeStr}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // The price uses the same failed, then debt, then green order as the avatar
                // colour.
                Text(
                    state.moneyPlain(op.price),
                    color = if (op.failed) Color.Gray else if (op.debt) SyriatelRed else SuccessGreen,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                    textDecoration = if (op.failed) TextDecoration.LineThrough else null,
                )
                // The first matching case wins: failed, then status "UNKNOWN" (unconfirmed), then
                // debt (owed), else collected. A failed operation with status UNKNOWN therefore
                // reads as failed.
                StatusBadge(
                    when {
                        op.failed -> "فاشلة"
                        op.status == "UNKNOWN" -> "غير مؤكدة"
                        op.debt -> "دين"
                        else -> "مقبوض"
                    },
                    when {
                        // The tint ignores status, so an unconfirmed operation is tinted green or
                        // red by its debt flag alone.
                        op.failed -> Color.Gray.copy(alpha = 0.18f)
                        !op.debt -> SuccessGreen.copy(alpha = 0.14f)
                        else -> Color(0xFFC62828).copy(alpha = 0.13f)
                    },
                    if (op.failed) Color.Gray else if (op.debt) Color(0xFFC62828) else SuccessGreen,
                )
            }
        }
        // Whitespace-only notes are skipped. Others are trimmed and shown full width below the
        // row, cut after two lines with an ellipsis.
        if (op.note.isNotBlank()) {
            Text(
                op.note.trim(),
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
