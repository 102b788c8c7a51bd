/*
 * Shows one text suggestion as an unselected filter chip in a lazy chat list, labelled by
 * textChipLabel. Tapping the chip passes the text, the navigation and close callbacks, the
 * balance-inquiry callback and every shared chat state to textChipAction. That includes messages,
 * typing and thinking flags, pending asks, pending transfers and pending deletes, choice lists,
 * and the reply and opener or closer counters. The chip owns none of this state. It only carries
 * the state from the screen to the action and lets the caller's snapshot state drive
 * recomposition.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elnotro.syriatelpay.core.AssistantConversation
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Each parameter is passed on to textChipAction as it is, so a chip tap can read and change the whole
 * conversation.
 */
@Composable
internal fun LazyItemScope.TextChipContent(
    items: List<String>,
    state: AppState,
    scope: CoroutineScope,
    listState: LazyListState,
    session: AssistantConversation,
    customers: State<List<CustomerEntity>>,
    ops: State<List<OperationEntity>>,
    payments: State<List<PaymentEntity>>,
    onNavigate: (String) -> Unit,
    onClose: () -> Unit,
    onBalanceInquiry: (String, String, String) -> Unit,
    messages: SnapshotStateList<ChatMsg>,
    typing: MutableState<Boolean>,
    pendingNameAsk: MutableState<Boolean>,
    input: MutableState<String>,
    thinkingPhase: MutableState<Int>,
    opInquiryChoices: MutableState<List<Carrier>?>,
    pendingOpNumber: MutableIntState,
    inquiryChoices: MutableState<List<Triple<String, String, String>>?>,
    transferChoices: MutableState<List<CustomerEntity>?>,
    pendingTransfer: MutableState<PendingTransfer?>,
    pendingDelete: MutableState<Any?>,
    replyCount: MutableIntState,
    lastOpenerIdx: MutableIntState,
    lastCloserIdx: MutableIntState,
    index: Int,
) {
    // index must be inside items, or the lookup throws before the chip is drawn.
    val item = items[index]
    FilterChip(
        selected = false,
        onClick =
            remember(
                state,
                scope,
                listState,
                session,
                customers,
                ops,
                payments,
                onNavigate,
                onClose,
                onBalanceInquiry,
                item,
            ) {
                textChipAction(
                    item,
                    state,
                    messages,
                    scope,
                    typing,
                    pendingNameAsk,
                    input,
                    listState,
                    session,
                    thinkingPhase,
                    onNavigate,
                    onClose,
                    customers,
                    ops,
                    payments,
                    opInquiryChoices,
                    pendingOpNumber,
                    onBalanceInquiry,
                    inquiryChoices,
                    transferChoices,
                    pendingTransfer,
                    pendingDelete,
                    replyCount,
                    lastOpenerIdx,
                    lastCloserIdx,
                )
            },
        label = textChipLabel(item),
    )
}
