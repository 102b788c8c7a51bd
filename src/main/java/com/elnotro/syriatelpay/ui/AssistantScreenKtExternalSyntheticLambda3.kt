/*
 * Holds ten values that are fixed when the object is built and passes them, along with a
 * LazyListScope, to `$r8$lambda$E29AH3Bm4xZzA6eFYiaR5HagHuQ` on every invoke. Each call therefore
 * reuses the same list, state holders, conversation and scopes.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elnotro.syriatelpay.core.AssistantConversation
import kotlinx.coroutines.CoroutineScope

// Captures the lambda's values and forwards a LazyListScope call to the lambda body in AssistantScreenKt.
class `AssistantScreenKt$$ExternalSyntheticLambda3`(
    @JvmField val `f$0`: SnapshotStateList<*>,
    @JvmField val `f$1`: ColumnScope,
    @JvmField val `f$2`: AppState,
    @JvmField val `f$3`: CarrierColors,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: AssistantConversation,
    @JvmField val `f$8`: CoroutineScope,
    @JvmField val `f$9`: LazyListState
) : Function1<Any?, Any?> {

    /**
     * Returns whatever the target returns, unchanged. The argument must be a LazyListScope,
     * because the cast throws on null or on any other type.
     */
    override fun invoke(o: Any?): Any? {
        // Arguments go in field order, f$0 through f$9. The target takes them by position, so
        // swapping two of the three MutableState fields would pass the wrong holders without any
        // type error.
        return `$r8$lambda$E29AH3Bm4xZzA6eFYiaR5HagHuQ`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, o as LazyListScope)
    }
}
