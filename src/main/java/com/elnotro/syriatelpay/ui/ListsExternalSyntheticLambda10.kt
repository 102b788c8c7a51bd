/*
 * Holds a list, the AppState and eight state holders, and on each call hands them, with the given
 * LazyListScope, to listsLambda10 as a single one-argument function.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ListsExternalSyntheticLambda10(
    val items: List<*>,
    val appState: AppState,
    val state2: MutableState<*>,
    val state3: State<*>,
    val state4: State<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: State<*>,
    val state8: MutableState<*>
) : Function1<LazyListScope, Unit> {
    /**
     * Arguments go by position, so same-typed state holders swapped here would still compile.
     */
    override fun invoke(p1: LazyListScope) = listsLambda10(
        items, appState, state2, state3, state4, state5, state6, state7, state8, p1
    )
}
