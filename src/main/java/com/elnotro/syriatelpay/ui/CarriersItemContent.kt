/*
 * Draws one carrier chip in a lazy list. It takes the (Carrier, label) pair at the given index,
 * keeps a remembered CarrierChipAction as the click handler, and renders CarrierChipLabel with
 * both values. The handler receives the chat messages, the balance-inquiry callback, the
 * inquiry-choices and typing holders, the app state, the coroutine scope and the list state. It is
 * rebuilt only when the carrier, label, callback, state, scope or list state changes. The messages
 * and the two MutableState holders are not compared.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elnotro.syriatelpay.core.Carrier
import kotlinx.coroutines.CoroutineScope

/**
 * Fields stay fixed for the instance, which renders any index of the carrier list.
 */
internal class CarriersItemContent(
    private val items: List<Pair<Carrier, String>>,
    private val onBalanceInquiry: Function3<String, Carrier, CharSequence, Unit>,
    private val state: AppState,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val messages: SnapshotStateList<ChatMessage>,
    private val inquiryChoicesDelegate: MutableState<List<Triple<String, String, String>>?>,
    private val typingDelegate: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark the scope and index as changed/unchanged unless the caller already did
        var dirty: Int = changed
        // Bits 6 and 48 of changed mean the caller already reported on scope and index. Otherwise
        // the composer is asked, adding 4 or 2, then 32 or 16.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Example: changed = 128 with scope and index unchanged gives dirty = 146. A skipping
        // composer then returns here without starting a trace.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // An index past the end of the list throws in get.
        val (c, label) = items.get(index)
        composer.startReplaceGroup(-590199204)
        composer.startReplaceGroup(-988869048)
        // Eager or makes every changed call run and record its value. Because c and label are
        // compared, a new pair at this index rebuilds the handler.
        val invalid =
            (((composer.changed(c) or composer.changed(label)) or composer.changed(onBalanceInquiry)) or composer.changedInstance(state)) or composer.changedInstance(
                coroutineScope
            ) or composer.changed(listState)
        var remembered = composer.rememberedValue()
        // On first composition, or after a compared value changes, a fresh action is stored and
        // used.
        if (invalid || remembered === Composer.Companion.Empty) {
            val action =
                CarrierChipAction(
                    messages,
                    c,
                    label,
                    onBalanceInquiry,
                    inquiryChoicesDelegate,
                    typingDelegate,
                    state,
                    coroutineScope,
                    listState
                )
            composer.updateRememberedValue(action)
            remembered = action
        }
        composer.endReplaceGroup()
        // The chip is always passed true as selected, with the remembered action as onClick and a
        // label lambda built from the carrier and its label.
        FilterChip(
            true,
            remembered as () -> Unit,
            rememberComposableLambda(
                651907488,
                true,
                CarrierChipLabel(c, label),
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
        // Closes the outer group opened before the remember check.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
