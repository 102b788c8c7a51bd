/*
 * Draws one suggestion chip in a lazy list: the (label, prompt) pair at the given index, the label
 * on the chip and the prompt sent through textChipAction when it is tapped. The chat offers these
 * chips when a transfer's name matched several customers, one chip per customer. The action gets
 * the prompt plus the shared chat state: messages, AppState, coroutine scope, list state, session,
 * and the MutableState holders for pending choices, typing, input and counters, so one click can
 * act on the whole conversation.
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
 * Called for every index of the list. Only the values compared in the remember check lead to a
 * new handler. The other holders are passed on as they are.
 */
@Composable
internal fun LazyItemScope.SuggestionsItemContent(
    items: List<Pair<String, String>>,
    state: AppState,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    session: AssistantConversation,
    customersDelegate: State<List<CustomerEntity>>,
    opsDelegate: State<List<OperationEntity>>,
    paymentsDelegate: State<List<PaymentEntity>>,
    onNavigate: (String) -> Unit,
    onClose: () -> Unit,
    onBalanceInquiry: (String, String, String) -> Unit,
    transferChoicesDelegate: MutableState<List<CustomerEntity>?>,
    messages: SnapshotStateList<ChatMsg>,
    typingDelegate: MutableState<Boolean>,
    pendingNameAskDelegate: MutableState<Boolean>,
    inputDelegate: MutableState<String>,
    thinkingPhaseDelegate: MutableState<Int>,
    opInquiryChoicesDelegate: MutableState<List<Carrier>?>,
    pendingOpNumberDelegate: MutableIntState,
    inquiryChoicesDelegate: MutableState<List<Triple<String, String, String>>?>,
    pendingTransferDelegate: MutableState<PendingTransfer?>,
    pendingDeleteDelegate: MutableState<Any?>,
    replyCountDelegate: MutableIntState,
    lastOpenerIdxDelegate: MutableIntState,
    lastCloserIdxDelegate: MutableIntState,
    index: Int,
) {
    // get throws for an index outside the list. The pair splits into the chip's label and the
    // prompt handed to the action.
    val (label, prompt) = items[index]
    FilterChip(
        selected = true,
        // A different prompt at this position builds a new action.
        onClick = remember(state, coroutineScope, listState, session, customersDelegate, opsDelegate,
            paymentsDelegate, onNavigate, onClose, onBalanceInquiry, prompt) {
            textChipAction(
                prompt,
                state,
                messages,
                coroutineScope,
                typingDelegate,
                pendingNameAskDelegate,
                inputDelegate,
                listState,
                session,
                thinkingPhaseDelegate,
                onNavigate,
                onClose,
                customersDelegate,
                opsDelegate,
                paymentsDelegate,
                opInquiryChoicesDelegate,
                pendingOpNumberDelegate,
                onBalanceInquiry,
                inquiryChoicesDelegate,
                transferChoicesDelegate,
                pendingTransferDelegate,
                pendingDeleteDelegate,
                replyCountDelegate,
                lastOpenerIdxDelegate,
                lastCloserIdxDelegate
            )
        },
        label = textChipLabel(label),
    )
}
