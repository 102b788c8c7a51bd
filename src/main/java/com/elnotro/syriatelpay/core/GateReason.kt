/*
 * Reasons behind a GateDecision's allowed flag and remaining trial count.
 */
package com.elnotro.syriatelpay.core

enum class GateReason { ACTIVE, ACTIVE_GRACE, TRIAL, TRIAL_EXHAUSTED, EXPIRED, DISABLED }
