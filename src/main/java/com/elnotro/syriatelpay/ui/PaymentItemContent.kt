/*
 * Draws one payment in a lazy list as an AppCard. The payer is found by matching customerId
 * against the current customer list. The payer's phone number sets the card tint and is shown
 * masked. Rich text shows the name, phone, date and any note. A right-aligned column holds a copy
 * button for the amount line and a delete button. The delete button calls AppState.deletePayment
 * right away, with no confirmation step.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.PaymentEntity

/** The composable rendered for each payment row, tinted by the payer's carrier. */
internal class PaymentItemContent(
    private val items: List<PaymentEntity>,
    private val logCustomers: State<List<CustomerEntity>>,
    private val state: AppState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val p = items[index]
        // This is a linear search on each composition. Reading logCustomers.value ties this item
        // to changes in the customer list. An unknown customerId leaves payer as null.
        val payer = logCustomers.value.find { it.id == p.customerId }
        // A missing payer or phone becomes an empty string, so carrierTint and the blank checks
        // below never see null.
        val payTel = payer?.tel.orEmpty()
        AppCard(
            containerColor = carrierTint(null, payTel),
            content =
                {
                    RichText {
                        // The name falls back to the phone number when it is blank. With no payer
                        // it is empty.
                        Bold(payer?.name?.ifBlank { payTel }.orEmpty())
                        if (payTel.isNotBlank()) Normal("  •  ${maskTel(payTel)}")
                        Normal("\n${fmtDate(p.ts)}")
                        if (!p.note.isNullOrBlank()) Normal("  •  ${p.note}")
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        CopyButton(text = amountLine(p.amount), modifier = Modifier.size(32.dp))
                        Spacer(Modifier.height(6.dp))
                        IconButton(onClick = { state.deletePayment(p) }, modifier = Modifier.size(32.dp)) {
                            Icon(
                                Icons.Filled.Delete,
                                contentDescription = "حذف الدفعة",
                                tint = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                },
        )
    }
}
