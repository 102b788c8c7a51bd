/*
 * Keeps eight captured values and forwards them, plus a LazyListScope, to
 * `$r8$lambda$Y8vf_BXnT4IJfdKXf126pjvHQb8` on each invoke. This class captures a plain List rather
 * than an AssistantConversation.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

// Captures the lambda's values and forwards a LazyListScope call to the lambda body in AssistantScreenKt.
class `AssistantScreenKt$$ExternalSyntheticLambda5`(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: Function3<*, *, *, *>,
    @JvmField val `f$2`: AppState,
    @JvmField val `f$3`: CoroutineScope,
    @JvmField val `f$4`: LazyListState,
    @JvmField val `f$5`: SnapshotStateList<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>
) : Function1<Any?, Any?> {

    /**
     * The result is returned unchanged. A null or non-LazyListScope argument makes the cast fail.
     */
    override fun invoke(o: Any?): Any? {
        // Positional order f$0 to f$7. f$6 and f$7 share a type, so swapping them would compile
        // but mix up the two states.
        return `$r8$lambda$Y8vf_BXnT4IJfdKXf126pjvHQb8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, o as LazyListScope)
    }
}
