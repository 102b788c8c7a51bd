/*
 * Builds the home screen's lazy-list content as a deferred LazyListScope lambda, supported by
 * one-line helpers that read or write Compose state values. The builder appends items in a fixed
 * order: hero card, summaries, actions, notice, an optional carrier prompt, the operations header,
 * the recent operations or an empty card, the history header and an optional footer. Operation and
 * toggle state are read only when the returned lambda runs.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.Summary
import com.elnotro.syriatelpay.data.OperationEntity

// Small state readers and writers and the builder that lays out the home screen's lazy list.
@Suppress("unused", "UNUSED_VARIABLE", "MemberVisibilityCanBePrivate")
internal object HomeKt {

    private fun readBooleanState(state: MutableState<Boolean>): Boolean =
        state.value

    private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readOperationState(state: MutableState<OperationEntity?>): OperationEntity? =
        state.value

    private fun readStringState(state: MutableState<String>): String =
        state.value

    /**
     * Nothing is added when this is called; the returned lambda does the work each time it is
     * invoked on a LazyListScope, so state read inside it reflects that moment.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private fun buildLazyColumnContent(
        state: AppState,
        syriatelSummary: Summary,
        totals: AppState.ProfitTotals,
        profitOpGoal: Double,
        mtnSummary: Summary,
        onCopyPackageCode: () -> Unit,
        onShare: () -> Unit,
        onDebtPayNow: () -> Unit,
        onTransferDebt: () -> Unit,
        operations: State<List<OperationEntity>>,
        onDelete: (OperationEntity) -> Unit,
        showEdit: MutableState<OperationEntity?>,
        showNote: MutableState<OperationEntity?>,
        showReserve: MutableState<OperationEntity?>,
        showAllOps: MutableState<Boolean>,
        onOpenReport: (String) -> Unit,
    ): LazyListScope.() -> Unit = {
        item { HomeGraphicHeroCard() }

        item {
            HomeSummaryContent(
                state = state,
                totals = totals,
                profitOpGoal = profitOpGoal,
                syriatelSummary = syriatelSummary,
                mtnSummary = mtnSummary,
            )
        }

        item {
            HomeActionsContent(
                onCopyPackageCode = onCopyPackageCode,
                onShare = onShare,
                onDebtPayNow = onDebtPayNow,
                onTransferDebt = onTransferDebt,
            )
        }

        item { HomeNoticeContent(state = state, onSubmitLog = onDebtPayNow) }

        val containsFalse = listOf(
            Carrier.SYRIATEL to "syriatel",
            Carrier.MTN to "mtn",
        ).filter { (c, k) ->
            (state.showSection(k) && !state.purchaseCostSet(c))
        }.isNotEmpty()

        if (containsFalse) {
            // Appears once if any carrier has its section shown (keys "syriatel" or "mtn") but no
            // purchase cost set; for example, Syriatel shown and unset with MTN hidden still shows
            // it, and both unset still yields a single prompt.
            item { HomeCarrierPrompt(onOpenPurchaseCost = onTransferDebt) }
        }

        item { HomeOperationsSectionHeader() }

        // Only the first 5 operations are listed here
        val items = readOperationList(operations).isNotEmpty()
        if (items) {
            // The list is read again here; take(5) returns fewer when shorter, so three operations
            // give three rows.
            val allItems = readOperationList(operations).take(5)
            // The index from itemsIndexed is ignored; each row gets the shared state and dialog
            // holders.
            itemsIndexed(allItems) { _, operation ->
                HistoryItemContent(
                    operation,
                    state,
                    onDelete,
                    showEdit,
                    showNote,
                    showReserve,
                )
            }
        } else {
            // Shown only when the operations list is empty.
            item { HomeEmptyOperationsCard() }
        }

        item { HomeHistoryHeader(showAllOps = showAllOps) }

        // Expanded section, toggled from the history header
        if (readBooleanState(showAllOps)) {
            item {
                // Receives the whole operations State, not the five-item slice above.
                HomeHistoryFooter(state, onOpenReport, operations)
            }
        }
    }

}
