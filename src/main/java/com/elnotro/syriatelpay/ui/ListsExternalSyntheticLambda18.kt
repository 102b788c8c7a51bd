/*
 * Bundles a list, the AppState, many state holders, two Double amounts, profit totals, a
 * CoroutineScope, a Context and a function into one object that can be passed wherever a function
 * taking a LazyListScope is expected.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class ListsExternalSyntheticLambda18(
    val items: List<*>,
    val appState: AppState,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val amount: Double,
    val totals: AppState.ProfitTotals,
    val amount2: Double,
    val state8: MutableState<*>,
    val scope: CoroutineScope,
    val context: Context,
    val state11: MutableState<*>,
    val state12: State<*>,
    val state13: MutableState<*>,
    val function: Function1<*, *>,
    val state15: MutableState<*>,
    val state16: MutableState<*>,
    val state17: State<*>,
    val state18: State<*>,
    val state19: MutableState<*>
) : Function1<LazyListScope, Unit> {
    /**
     * Every call passes the same captured values, followed by the scope. The order must match
     * listsLambda18's parameters exactly, because several neighbours share a type and a swap would
     * not be caught.
     */
    override fun invoke(p1: LazyListScope) = listsLambda18(
        items, appState, state2, state3, state4, amount, totals, amount2, state8, scope, context,
        state11, state12, state13, function, state15, state16, state17, state18, state19, p1
    )
}
