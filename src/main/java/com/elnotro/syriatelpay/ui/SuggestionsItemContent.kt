/*
 * Draws one suggestion chip in a lazy list. It reads the (label, prompt) pair at the given index
 * and builds or reuses a remembered SuggestionChipAction as the chip's click handler. It shows the
 * label through SuggestionChipLabel. The handler gets the prompt plus the shared chat state:
 * messages, AppState, coroutine scope, list state, session, and the MutableState holders for
 * pending choices, typing, input and counters, so one click can act on the whole conversation. The
 * replace groups opened on the composer must close in reverse order before the method returns.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elnotro.syriatelpay.core.AssistantConversation
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentRequestEntity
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
    private val paymentsDelegate: State<List<PaymentRequestEntity>>,
    private val onNavigate: Function1<List<OperationEntity>, Unit>,
    private val onClose: Function0<Unit>,
    private val onBalanceInquiry: Function3<String, String, String, Unit>,
    private val transferChoicesDelegate: MutableState<List<CustomerEntity>?>,
    private val messages: SnapshotStateList<ChatMessage>,
    private val typingDelegate: MutableState<Boolean>,
    private val pendingNameAskDelegate: MutableState<Boolean>,
    private val inputDelegate: MutableState<String>,
    private val thinkingPhaseDelegate: MutableState<Int>,
    private val opInquiryChoicesDelegate: MutableState<List<OperationEntity>?>,
    private val pendingOpNumberDelegate: MutableIntState,
    private val inquiryChoicesDelegate: MutableState<List<Triple<String, String, String>>?>,
    private val pendingTransferDelegate: MutableState<Pair<String, TransferRequest>?>,
    private val pendingDeleteDelegate: MutableState<OperationEntity?>,
    private val replyCountDelegate: MutableIntState,
    private val lastOpenerIdxDelegate: MutableIntState,
    private val lastCloserIdxDelegate: MutableIntState
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // Called per item with its scope and index. Bits already set in changed tell it which values
    // the caller has checked, so the composer is not asked about them again.
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark the scope and index as changed/unchanged unless the caller already did
        var dirty: Int = changed
        // If neither bit of 6 is set, the composer is asked about the scope: 4 is added when it
        // changed, 2 when it did not.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // The same check for the index, adding 32 or 16.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs bits 128, 16 and 2 set and bit 1 clear. With changed = 128 and nothing
        // new, dirty = 146 and 146 and 147 = 146, so a skipping composer jumps past the body. With
        // changed = 0, bit 128 is never set and the body always runs.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Tracing starts only after the early return, so the skip path never needs a matching
        // traceEventEnd.
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // get throws for an index outside the list. The pair splits into the chip's label and the
        // prompt handed to the action.
        val (label, prompt) = items.get(index)
        // The outer group wraps the whole item body and closes at the end. The inner group wraps
        // only the remembered action.
        composer.startReplaceGroup(-528255170)
        composer.startReplaceGroup(-1679607353)
        // Uses eager or rather than ||, so every comparison runs and records its value on each
        // pass. A different prompt at this position therefore builds a new action.
        val invalid = composer.changedInstance(state) or
            composer.changedInstance(coroutineScope) or
            composer.changed(listState) or
            composer.changedInstance(session) or
            composer.changed(customersDelegate) or
            composer.changed(opsDelegate) or
            composer.changed(paymentsDelegate) or
            composer.changed(onNavigate) or
            composer.changed(onClose) or
            composer.changed(onBalanceInquiry) or
            composer.changed(prompt)
        var remembered = composer.rememberedValue()
        // Empty marks the first composition of this slot. The stored action is reused on later
        // passes until one of the checked values changes.
        if (invalid || remembered === Composer.Companion.Empty) {
            val action = SuggestionChipAction(
                prompt,
                transferChoicesDelegate,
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
                pendingTransferDelegate,
                pendingDeleteDelegate,
                replyCountDelegate,
                lastOpenerIdxDelegate,
                lastCloserIdxDelegate
            )
            composer.updateRememberedValue(action)
            remembered = action
        }
        // Closes the inner group before the chip is drawn, keeping the groups nested.
        composer.endReplaceGroup()
        // The chip is passed true as selected, the remembered action as onClick, and a remembered
        // composable lambda that draws the label.
        FilterChip(
            true,
            remembered as () -> Unit,
            rememberComposableLambda(
                1484415327,
                true,
                SuggestionChipLabel(label),
                composer,
                54
            ),
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            composer,
            390,
            0,
            4088
        )
        // Closes the outer group; the trace end runs only if tracing was started above.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
