/*
 * Captures the home screen's state, summaries, callbacks and mutable UI states as fields so they
 * can be passed as one (LazyListScope) -> Unit value for a lazy list's content block.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elnotro.syriatelpay.core.Summary
import java.time.LocalDate

class HomeLazyContentLambda public constructor(
    val state: AppState,
    val summary: Summary,
    val totals: AppState.ProfitTotals,
    val amount: Double,
    val secondSummary: Summary,
    val callback: () -> Unit,
    val secondCallback: () -> Unit,
    val thirdCallback: () -> Unit,
    val fourthCallback: () -> Unit,
    val observedState: State<*>,
    val onDateSelected: (LocalDate?) -> Unit,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val onRangeSelected: (Pair<Long, Long>?) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * Each call forwards the same captured values, then the receiving scope as the last argument;
     * the order must match homeLazyContent's parameters exactly, since several neighbours share a
     * type and a swap would still compile.
     */
    override fun invoke(scope: LazyListScope): Unit {
        return homeLazyContent(
            state,
            summary,
            totals,
            amount,
            secondSummary,
            callback,
            secondCallback,
            thirdCallback,
            fourthCallback,
            observedState,
            onDateSelected,
            firstState,
            secondState,
            thirdState,
            fourthState,
            onRangeSelected,
            scope
        )
    }
}
