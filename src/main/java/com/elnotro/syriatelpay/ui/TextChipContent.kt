/*
 * Shows one text suggestion as an unselected filter chip in a lazy chat list, labelled by
 * textChipLabel. Tapping the chip passes the text, the navigation and close callbacks, the
 * balance-inquiry callback and every shared chat state to sendAction. That includes messages,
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
 * Each field is passed on to sendAction as it is, so a chip tap can read and change the whole
 * conversation.
 */
internal class TextChipContent(
    private val items: List<String>,
    private val state: AppState,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val session: AssistantConversation,
    private val customers: State<List<CustomerEntity>>,
    private val ops: State<List<OperationEntity>>,
    private val payments: State<List<PaymentEntity>>,
    private val onNavigate: (String) -> Unit,
    private val onClose: () -> Unit,
    private val onBalanceInquiry: (String, String, String) -> Unit,
    private val messages: SnapshotStateList<ChatMsg>,
    private val typing: MutableState<Boolean>,
    private val pendingNameAsk: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val thinkingPhase: MutableState<Int>,
    private val opInquiryChoices: MutableState<List<Carrier>?>,
    private val pendingOpNumber: MutableIntState,
    private val inquiryChoices: MutableState<List<Triple<String, String, String>>?>,
    private val transferChoices: MutableState<List<CustomerEntity>?>,
    private val pendingTransfer: MutableState<PendingTransfer?>,
    private val pendingDelete: MutableState<Any?>,
    private val replyCount: MutableIntState,
    private val lastOpenerIdx: MutableIntState,
    private val lastCloserIdx: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be inside items, or the lookup throws before the chip is drawn.
        val item = items[index]
        FilterChip(
            selected = false,
            onClick =
                remember(
                    state,
                    this.scope,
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
                    // this.scope reaches the CoroutineScope field, because the invoke parameter
                    // scope hides it.
                    sendAction(
                        item,
                        state,
                        messages,
                        this.scope,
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
}
