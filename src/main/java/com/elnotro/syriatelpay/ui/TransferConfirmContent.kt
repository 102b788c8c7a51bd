/*
 * Renders the confirmation card for one pending transfer inside a column: the recipient, the
 * carrier, the amount and the plan's denomination breakdown, followed by send and cancel buttons.
 * Amounts are formatted through `state.unitsText` and `state.moneyPlain`. Send hands the transfer
 * to `state.executeAssistantTransfer`; its callback then clears the pending transfer, appends the
 * result to the chat and persists the history. Cancel clears the transfer the same way and posts a
 * cancellation message. The shared `loading` flag gates both buttons, so only one transfer runs at
 * a time.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnotro.syriatelpay.core.AssistantConversation
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.Plan

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on `ColumnScope`, so it can only be called from inside a Column.
 */
@Composable
internal fun ColumnScope.TransferConfirmContent(
    pending: PendingTransfer,
    carrier: Carrier?,
    state: AppState,
    plan: Plan?,
    loading: MutableState<Boolean>,
    conversation: AssistantConversation,
    scope: CoroutineScope,
    listState: LazyListState,
    typing: MutableState<Boolean>,
    messages: SnapshotStateList<ChatMsg>,
    pendingTransfer: MutableState<PendingTransfer?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A blank name falls back to the phone. For example, a name of "  " shows the
        // phone number twice.
        val recipient = pending.name.takeIf { it.isNotBlank() } ?: pending.phone
        Text(
            text = "تأكيد تحويل — ${pending.label}",
            fontWeight = FontWeight.ExtraBold,
            color = if (carrier == Carrier.MTN) Color(0xFFB8860B) else SyriatelRed,
        )
        Text("الزبون: $recipient (${pending.phone})")
        // A null carrier shows fixed fallback text instead of calling `carrierLabel`.
        Text("الشركة: ${carrier?.let { carrierLabel(it) } ?: "غير معروفة"}")
        // In FULL mode `amountOld` counts units to deliver; in any other mode it is the price the
        // customer pays. A zero or negative amount shows neither block.
        if (pending.amountOld > 0.0 && pending.mode == "FULL") {
            val paidUnits = state.unitsText(pending.amountOld)
            val note = plan?.let {
                // The 0.001 tolerance absorbs floating-point noise. With `amountOld` 1000 and
                // `totalUnits` 1000.0004 the note stays empty, but with `totalUnits` 1100 the real
                // unit total is appended. With no plan the note is empty.
                if (abs(it.totalUnits - pending.amountOld) > 0.001) {
                    "(فعلياً ${state.unitsText(it.totalUnits)} وحدة من الفئات)"
                } else {
                    ""
                }
            }.orEmpty()
            Text(
                text = "بيوصله رصيد كامل: $paidUnits وحدة$note",
                fontWeight = FontWeight.Bold,
            )
            plan?.let {
                Text(
                    text = "السعر المحسوب من الفئات: ${state.moneyPlain(it.totalPrice, true)}",
                    fontWeight = FontWeight.Bold,
                )
            }
        } else if (pending.amountOld > 0.0) {
            Text(
                text = "السعر المطلوب (اللي بيدفعه الزبون): ${state.moneyPlain(pending.amountOld, true)}",
                fontWeight = FontWeight.Bold,
            )
            plan?.let {
                Text(
                    text = "بيوصله رصيد: ${state.unitsText(it.totalUnits)} وحدة",
                    fontWeight = FontWeight.Bold,
                )
                // The real denomination price is shown only when it differs from the requested
                // price by more than the same tolerance.
                if (abs(it.totalPrice - pending.amountOld) > 0.001) {
                    Text(
                        text = "سعر الفئات الفعلي: ${state.moneyPlain(it.totalPrice, true)}",
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // Each row's subtotal is `price * count`, and the multiplier suffix appears only when
        // `count` exceeds 1. For example, three items of 500 units at 450 each show "× 3" and
        // 1350.
        plan?.let { currentPlan ->
                    currentPlan.items.forEach { item ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                text = "فئة ${state.unitsText(item.units)}${if (item.count > 1) "× ${item.count}" else ""}",
                                fontSize = 13.sp,
                            )
                            Text(
                                text = state.moneyPlain(item.price * item.count, true),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = "المجموع: ${state.unitsText(currentPlan.totalUnits)} وحدة",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black,
                        )
                        Text(
                            text = state.moneyPlain(currentPlan.totalPrice, true),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Besides being disabled, the click returns early while `loading` is true, so a second
            // tap that arrives before recomposition cannot start another transfer.
            Button(
                onClick = {
                    if (loading.value) return@Button
                    loading.value = true
                    typing.value = true
                    state.executeAssistantTransfer(
                        pending.phone,
                        pending.name,
                        pending.amountOld,
                        pending.kind,
                        pending.mode,
                    ) { result ->
                        loading.value = false
                        // Both `loading` and `typing` are reset in the callback, so the buttons
                        // stay disabled until the result arrives.
                        typing.value = false
                        // The pending transfer is cleared both in the UI state and in the
                        // conversation, so the card disappears and the conversation no longer
                        // holds the transfer.
                        pendingTransfer.value = null
                        conversation.clearPendingTransfer()
                        // The result message is added before persisting so that the saved history
                        // includes it.
                        messages.add(ChatMsg(false, result))
                        persistHistory(state, messages)
                        // `afterTransfer` runs in a coroutine launched on `scope`, after the
                        // message list has already grown.
                        scope.launch { afterTransfer(listState, messages) }
                    }
                },
                enabled = !loading.value,
                modifier = Modifier.weight(1f),
            ) {
                // The label is driven by the same `loading` flag that disables the button.
                SendButtonLabel(loading)
            }
            // Cancel is also disabled while loading, so it cannot clear a transfer that is already
            // executing. It never calls `state`; it only clears the pending transfer, adds a
            // message and persists the history.
            OutlinedButton(
                onClick = {
                    pendingTransfer.value = null
                    conversation.clearPendingTransfer()
                    messages.add(
                        ChatMsg(
                            false,
                            "ألغيت التحويل — ما تنفذ شي.",
                        ),
                    )
                    persistHistory(state, messages)
                },
                enabled = !loading.value,
            ) {
                // The cancel label is static and does not depend on `loading`.
                Text("إلغاء")
            }
        }
    }
}
