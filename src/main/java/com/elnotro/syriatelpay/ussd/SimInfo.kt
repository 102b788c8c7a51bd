/*
 * One active SIM's slot, subscription id and names, as listed by SimHelper.
 */
package com.elnotro.syriatelpay.ussd

data class SimInfo(
    val slot: Int,            // 0-based SIM slot index
    val subscriptionId: Int,
    val carrierName: String,
    val displayName: String,
)
