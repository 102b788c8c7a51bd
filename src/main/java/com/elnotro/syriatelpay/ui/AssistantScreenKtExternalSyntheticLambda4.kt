/*
 * Keeps twenty-four values fixed at construction and passes all of them, plus a LazyListScope, to
 * `$r8$lambda$MqeUl7cvm4gnvh8LzriO6tp_Hmc` on each invoke. The fields hold references, so the body
 * reads and writes the same state holders, snapshot list and MutableIntState counters that its
 * creator holds. It starts with a MutableState placed before the AppState.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elnotro.syriatelpay.core.AssistantConversation
import kotlinx.coroutines.CoroutineScope

// Captures the lambda's values and forwards a LazyListScope call to the lambda body in AssistantScreenKt.
class `AssistantScreenKt$$ExternalSyntheticLambda4`(
    @JvmField val `f$0`: MutableState<*>,
    @JvmField val `f$1`: AppState,
    @JvmField val `f$2`: CoroutineScope,
    @JvmField val `f$3`: LazyListState,
    @JvmField val `f$4`: AssistantConversation,
    @JvmField val `f$5`: State<*>,
    @JvmField val `f$6`: State<*>,
    @JvmField val `f$7`: State<*>,
    @JvmField val `f$8`: Function1<*, *>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Function3<*, *, *, *>,
    @JvmField val `f$11`: SnapshotStateList<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>,
    @JvmField val `f$15`: MutableState<*>,
    @JvmField val `f$16`: MutableState<*>,
    @JvmField val `f$17`: MutableIntState,
    @JvmField val `f$18`: MutableState<*>,
    @JvmField val `f$19`: MutableState<*>,
    @JvmField val `f$20`: MutableState<*>,
    @JvmField val `f$21`: MutableIntState,
    @JvmField val `f$22`: MutableIntState,
    @JvmField val `f$23`: MutableIntState
) : Function1<Any?, Any?> {

    /**
     * Passes the target's result straight back to the caller. Passing null or anything that is not
     * a LazyListScope makes the cast throw before the target runs.
     */
    override fun invoke(o: Any?): Any? {
        // The order runs f$0 to f$23 and must match the target's parameters by position. Runs of
        // MutableState and MutableIntState fields of the same type, such as f$12 to f$16, could be
        // reordered with no type error.
        return `$r8$lambda$MqeUl7cvm4gnvh8LzriO6tp_Hmc`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, o as LazyListScope)
    }
}
