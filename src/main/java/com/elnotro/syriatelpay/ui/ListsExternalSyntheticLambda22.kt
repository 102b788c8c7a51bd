/*
 * Captures a list, a showAll flag, the AppState, a kinds list, a label, a function and several
 * state holders, and forwards them with the LazyListScope to listsLambda22.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class ListsExternalSyntheticLambda22(
    val items: List<*>,
    val showAll: Boolean,
    val appState: AppState,
    val kinds: List<*>,
    val state4: MutableState<*>,
    val kindIdx: MutableIntState,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val function: Function3<*, *, *, *>,
    val label: String,
    val state11: MutableState<*>
) : Function1<LazyListScope, Unit> {
    /**
     * kindIdx is passed as the holder itself, so listsLambda22 reads its current value rather than
     * one fixed at construction.
     */
    override fun invoke(p1: LazyListScope) = listsLambda22(
        items, showAll, appState, kinds, state4, kindIdx, state6, state7, state8, function, label, state11, p1
    )
}
