/*
 * Renders the carrier header of a pay screen inside a lazy list item. It shows a pill that names
 * the accent carrier, a segmented switch between payment kinds, and controls to pick or override
 * the carrier. Every input comes in as one of the caller's Compose state holders, so the controls
 * write that state directly instead of raising events. Any control that changes the carrier or the
 * kind also clears customProfileIdState and calls payScreenClearPlan, so plan data chosen for one
 * carrier or kind never carries over to another.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.core.isUnknownPrefix

/**
 * accentCarrier drives the pill and decides whether the manual buttons appear, while
 * detectedCarrier is the carrier implied by the number. kinds must hold at least one entry: with
 * an empty list, lastIndex is -1 and coerceIn(0, -1) throws.
 */
private class PayScreenItem(private val accentCarrier: Carrier?,
    private val detectedCarrier: Carrier?,
    private val state: AppState,
    private val colors: CarrierColors,
    private val kinds: List<String>,
    private val simSlot: Int,
    private val phoneState: MutableState<String>,
    private val kindIdxState: MutableIntState,
    private val customProfileIdState: MutableState<Long?>,
    private val planState: MutableState<Plan?>,
    private val planUnderState: MutableState<Plan?>,
    private val planOverState: MutableState<Plan?>,
    private val showingUnderState: MutableState<Boolean>,
    private val calcModeState: MutableState<String>,
    private val targetUState: MutableState<Double?>,
    private val unitsFieldState: MutableState<String>,
    private val priceFieldState: MutableState<String>
) {

    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(2.dp))
        // The phone value is read once per composition and passed to isUnknownPrefix when no
        // carrier is set.
        val phone: String = phoneState.value
        androidx.compose.foundation.layout.Column(Modifier, Arrangement.Top, Alignment.Start) {
        // The pill uses weight(1f, false), so it can shrink but never grows past its content. This
        // leaves the Segmented control its fixed width: 170dp for two or more kinds, 120dp for
        // one. The stored kind index is clamped into range, so an index of 3 with two kinds
        // selects index 1.
        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(),
                Arrangement.spacedBy(8.dp),
                Alignment.CenterVertically, content = {
                    androidx.compose.foundation.layout.Row(modifier = Modifier.weight(1f, false).
                            clip(RoundedCornerShape(50)).background(colors.container).
                            border(1.dp, colors.primary, RoundedCornerShape(50)).
                            padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically) {
                        // A local copy lets both when expressions cover null and each enum value
                        // exhaustively.
                        val carrier = accentCarrier
                        Text(when (carrier) {
                                    null -> "⚪"
                                    Carrier.MTN -> "\uD83D\uDFE1"
                                    Carrier.SYRIATEL -> "\uD83D\uDD34"
                                }, fontSize = 13.sp)
                                Spacer(Modifier.width(6.dp))
                                Text(when (carrier) {
                                            // With no carrier, this picks between two prompts
                                            // depending on whether isUnknownPrefix reports the
                                            // typed number's prefix as unrecognised.
                                            null -> if (isUnknownPrefix(phone)) "لم يتم التعرف على الشركة" else "أدخل الرقم أولاً"
                                            Carrier.MTN -> "MTN"
                                            Carrier.SYRIATEL -> "سيرياتل"
                                }, color = colors.primary, fontSize = 14.sp, fontWeight = FontWeight.Black, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                if (accentCarrier != null) {
                                    // simSlot is zero-based, so slot 0 is shown as "SIM 1".
                                    Text("  •  SIM " + (simSlot + 1), color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                                }
                    }
                    val kindLabels = kinds.map{ kind ->
                        if (((kind == "BILLS"))) "لاحق الدفع" 
                        else "مسبق الدفع" }
                    val selIdx = (kindIdxState.intValue).coerceIn(0, kinds.lastIndex)
                    val onKindSel = { index: Int ->
                            kindIdxState.intValue = index
                            customProfileIdState.value = null
                            payScreenClearPlan(planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState)
                            unitsFieldState.value = ""
                            priceFieldState.value = ""
                    }
                    Segmented(kindLabels, selIdx.toInt(), onKindSel, Modifier.width(if (((kinds.size > 1))) 170.dp 
                    else 120.dp))
                })
                // The manual carrier buttons appear only when no carrier is set but the field is
                // not blank. Each button also needs state.showSection to allow its section, so the
                // row can hold one button, both, or none.
                if (((accentCarrier == null && phoneState.value.isNotBlank()))) {
                    Spacer(Modifier.height(8.dp))
                    androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                    content = {
                        if (state.showSection("syriatel")) {
                            // With weight(1f) on both boxes, two visible buttons split the row
                            // equally.
                            Box(Modifier.weight(1f), Alignment.TopStart) {
                                SecondaryButton("سيرياتل") {
                                    // Setting carrierManual records that the user chose the
                                    // carrier. The later branches test this flag to decide between
                                    // offering a toggle and offering a return to detection.
                                    state.carrier = Carrier.SYRIATEL
                                    state.carrierManual = true
                                    customProfileIdState.value = null
                                    payScreenClearPlan(planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState)
                                }
                            }
                        }
                        if (state.showSection("mtn")) {
                            Box(Modifier.weight(1f), Alignment.TopStart) {
                                SecondaryButton("MTN") {
                                    state.carrier = Carrier.MTN
                                    state.carrierManual = true
                                    customProfileIdState.value = null
                                    payScreenClearPlan(planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState)
                                }
                            }
                        }
                    })
                } else if (detectedCarrier != null && !state.carrierManual && state.showSection("syriatel") && state.showSection("mtn")) {
                    // Manually switch to the other carrier
                    TextButton({
                                // This toggle appears only when a carrier was detected, the user
                                // has not overridden it, and both sections are visible. If the
                                // current carrier is MTN it switches to SYRIATEL; any other value
                                // switches to MTN.
                                state.carrier = if ((state.carrier == Carrier.MTN)) Carrier.SYRIATEL else Carrier.MTN
                                state.carrierManual = true
                                customProfileIdState.value = null
                                payScreenClearPlan(planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState)
                    }) {
                        Text("تغيير الشركة")
                    }
                } else if (state.carrierManual && detectedCarrier != null) {
                    // Return to the carrier detected from the number
                    TextButton({
                                // This restores the detected carrier and clears the manual flag,
                                // so the toggle above becomes reachable again. Because the
                                // branches form one else-if chain, this button never shows
                                // alongside the manual carrier buttons.
                                state.carrier = detectedCarrier
                                state.carrierManual = false
                                customProfileIdState.value = null
                                payScreenClearPlan(planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState)
                    }) {
                        Text("الرجوع للتعرف التلقائي")
                    }
                }
    }
    }
}
