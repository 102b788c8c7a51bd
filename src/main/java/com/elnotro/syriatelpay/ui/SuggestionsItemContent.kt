/*
 * Draws one suggestion chip in a lazy list. It reads the (label, prompt) pair at the given index
 * and sends the prompt through sendAction when the chip is tapped. It shows the
 * label through SuggestionChipLabel. The handler gets the prompt plus the shared chat state:
 * messages, AppState, coroutine scope, list state, session, and the MutableState holders for
 * pending choices, typing, input and counters, so one click can act on the whole conversation. The
 * chat offers these chips when a transfer's name matched several customers, one per customer.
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
 * One instance serves every index of the list. Only the values compared in the remember check lead
 * to a new handler. The other holders are passed on as this instance holds them.
 */
internal class SuggestionsItemContent(
    private val items: List<Pair<String, String>>,
    private val state: AppState,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val session: AssistantConversation,
    private val customersDelegate: State<List<CustomerEntity>>,
    private val opsDelegate: State<List<OperationEntity>>,
    private val paymentsDelegate: State<List<PaymentEntity>>,
    private val onNavigate: (String) -> Unit,
    private val onClose: Function0<Unit>,
    private val onBalanceInquiry: Function3<String, String, String, Unit>,
    private val transferChoicesDelegate: MutableState<List<CustomerEntity>?>,
    private val messages: SnapshotStateList<ChatMsg>,
    private val typingDelegate: MutableState<Boolean>,
    private val pendingNameAskDelegate: MutableState<Boolean>,
    private val inputDelegate: MutableState<String>,
    private val thinkingPhaseDelegate: MutableState<Int>,
    private val opInquiryChoicesDelegate: MutableState<List<Carrier>?>,
    private val pendingOpNumberDelegate: MutableIntState,
    private val inquiryChoicesDelegate: MutableState<List<Triple<String, String, String>>?>,
    private val pendingTransferDelegate: MutableState<PendingTransfer?>,
    private val pendingDeleteDelegate: MutableState<Any?>,
    private val replyCountDelegate: MutableIntState,
    private val lastOpenerIdxDelegate: MutableIntState,
    private val lastCloserIdxDelegate: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // get throws for an index outside the list. The pair splits into the chip's label and the
        // prompt handed to the action.
        val (label, prompt) = items.get(index)
        FilterChip(
            true,
            // A different prompt at this position builds a new action.
            remember(state, coroutineScope, listState, session, customersDelegate, opsDelegate,
                paymentsDelegate, onNavigate, onClose, onBalanceInquiry, prompt) {
                sendAction(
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
            // The chip is passed true as selected, the remembered action as onClick, and a remembered
            // composable lambda that draws the label.
            SuggestionChipLabel(label),
        )
    }
}
