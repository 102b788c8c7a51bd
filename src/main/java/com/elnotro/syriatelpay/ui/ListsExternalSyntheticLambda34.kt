/*
 * Packages lists, one map entry, a customer, an amount, a millisecond range, a Context, a
 * CoroutineScope, a callback and state holders, then passes them with the LazyListScope to
 * listsLambda34.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.elnotro.syriatelpay.data.CustomerEntity
import kotlinx.coroutines.CoroutineScope

class ListsExternalSyntheticLambda34(
    val items: List<*>,
    val items2: List<*>,
    val appState: AppState,
    val items3: List<*>,
    val entry: Map.Entry<*, *>,
    val customer: CustomerEntity,
    val amount: Double,
    val startMillis: Long,
    val endMillis: Long,
    val function: Function0<*>,
    val context: Context,
    val state11: MutableState<*>,
    val state12: MutableState<*>,
    val scope: CoroutineScope,
    val state14: MutableState<*>,
    val state15: MutableState<*>
) : Function1<LazyListScope, Unit> {
    /**
     * startMillis and endMillis are fixed when the object is built, so repeated calls reuse the
     * same range until a new instance replaces it.
     */
    override fun invoke(p1: LazyListScope) = listsLambda34(
        items, items2, appState, items3, entry, customer, amount, startMillis, endMillis, function,
        context, state11, state12, scope, state14, state15, p1
    )
}
