package com.elnotro.syriatelpay.core

/** Result of an access check. */
data class GateDecision(val allowed: Boolean, val reason: GateReason, val remainingTrial: Int)
