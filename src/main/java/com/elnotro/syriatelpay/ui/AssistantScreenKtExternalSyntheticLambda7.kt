/*
 * Keeps twenty-four values fixed at construction and forwards them, plus a LazyListScope, to
 * `$r8$lambda$_vpQbZiDw_NO263nmFf0ioSatQY` on each invoke. The order begins with the AppState, the
 * scopes, the conversation, three State readers and three functions, then the snapshot list and
 * the mutable holders. Every call shares the same holder instances.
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
class `AssistantScreenKt$$ExternalSyntheticLambda7`(
    @JvmField val `f$0`: AppState,
    @JvmField val `f$1`: CoroutineScope,
    @JvmField val `f$2`: LazyListState,
    @JvmField val `f$3`: AssistantConversation,
    @JvmField val `f$4`: State<*>,
    @JvmField val `f$5`: State<*>,
    @JvmField val `f$6`: State<*>,
    @JvmField val `f$7`: Function1<*, *>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function3<*, *, *, *>,
    @JvmField val `f$10`: SnapshotStateList<*>,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>,
    @JvmField val `f$15`: MutableState<*>,
    @JvmField val `f$16`: MutableIntState,
    @JvmField val `f$17`: MutableState<*>,
    @JvmField val `f$18`: MutableState<*>,
    @JvmField val `f$19`: MutableState<*>,
    @JvmField val `f$20`: MutableState<*>,
    @JvmField val `f$21`: MutableIntState,
    @JvmField val `f$22`: MutableIntState,
    @JvmField val `f$23`: MutableIntState
) : Function1<Any?, Any?> {

    /**
     * Returns the target's value as is. The argument has to be a LazyListScope, because null or
     * any other type makes the cast throw.
     */
    override fun invoke(o: Any?): Any? {
        // Field order f$0 to f$23 matches the target's parameters by position. Its same-typed
        // runs, f$11 to f$15 and f$17 to f$20 for MutableState and f$21 to f$23 for
        // MutableIntState, can be swapped without any type error.
        return `$r8$lambda$_vpQbZiDw_NO263nmFf0ioSatQY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, o as LazyListScope)
    }
}
