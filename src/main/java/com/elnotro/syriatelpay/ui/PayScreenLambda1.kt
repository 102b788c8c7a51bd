/*
 * Wraps payScreenAction as a no-argument callback holding the app state and the pay screen's state
 * holders, so it can be passed wherever a Function0 is expected.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.runtime.MutableState

import com.elnotro.syriatelpay.core.Plan

import kotlin.jvm.functions.Function0

internal class PayScreenLambda1(private val state: AppState, private val phone: MutableState<String>, private val kindIdx: MutableState<Int>, private val unitsField: MutableState<String>, private val plan: MutableState<Plan?>, private val planUnder: MutableState<Plan?>, private val planOver: MutableState<Plan?>, private val showingUnder: MutableState<Boolean>) : Function0<Unit> {
    /**
     * The holders themselves are passed, not their values, so payScreenAction works on the current
     * state at call time.
     */
    override fun invoke() {
        payScreenAction(
            state,
            phone,
            kindIdx,
            unitsField,
            plan,
            planUnder,
            planOver,
            showingUnder,
        )
    }
}
