/*
 * Renders the carrier header of a pay screen inside a lazy list item. It shows a pill that names
 * the accent carrier, a segmented switch between payment kinds, and controls to pick or override
 * the carrier. Every input comes in as one of the caller's Compose state holders, so the controls
 * write that state directly instead of raising events. Any control that changes the carrier or the
 * kind also clears customProfileIdState and calls clearPlan, so plan data chosen for one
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.data.CategoryEntity
import com.elnotro.syriatelpay.data.ProfileEntity
import kotlinx.coroutines.CoroutineScope

/**
 * accentCarrier drives the pill and decides whether the manual buttons appear, while
 * detectedCarrier is the carrier implied by the number. kinds must hold at least one entry: with
 * an empty list, lastIndex is -1 and coerceIn(0, -1) throws.
 */
internal class PayCarrierHeader(private val accentCarrier: Carrier?,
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
                            clearPlan(planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState)
                            unitsFieldState.value = ""
                            priceFieldState.value = ""
                    }
                    Segmented(kindLabels, selIdx, onKindSel, Modifier.width(if (((kinds.size > 1))) 170.dp 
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
                                    clearPlan(planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState)
                                }
                            }
                        }
                        if (state.showSection("mtn")) {
                            Box(Modifier.weight(1f), Alignment.TopStart) {
                                SecondaryButton("MTN") {
                                    state.carrier = Carrier.MTN
                                    state.carrierManual = true
                                    customProfileIdState.value = null
                                    clearPlan(planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState)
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
                                clearPlan(planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState)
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
                                clearPlan(planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState)
                    }) {
                        Text("الرجوع للتعرف التلقائي")
                    }
                }
    }
    }
}

/*
 * Draws the balance-and-price calculator row for the pay screen: a header, an optional warning
 * when the requested units exceed the stored balance, two decimal fields, and a button that opens
 * the categories grid. The caller owns all state as MutableState holders and passes them in. Edits
 * in either field go to recalcByUnits or recalcByPrice along with every holder, so one edit can
 * update the other field and the selected plans. The function emits sibling elements with no
 * wrapping container, so the caller's parent lays them out.
 */
/**
 * The LazyItemScope receiver lets this be called from a lazy list item. Several parameters are
 * MutableState<String> or MutableState<Plan?>, so passing them in the wrong order still compiles;
 * match each name carefully at the call site.
 */
@Composable
fun LazyItemScope.PayScreenItem(
    cc: CarrierColors,
    effectiveCarrier: Carrier?,
    state: AppState,
    kind: String,
    planState: MutableState<Plan?>,
    unitsFieldState: MutableState<String>,
    profile: ProfileEntity,
    cats: List<CategoryEntity>,
    scope: kotlinx.coroutines.CoroutineScope,
    planUnderState: MutableState<Plan?>,
    planOverState: MutableState<Plan?>,
    showingUnderState: MutableState<Boolean>,
    calcModeState: MutableState<String>,
    targetUState: MutableState<Double?>,
    priceFieldState: MutableState<String>,
    showCatsGridState: MutableState<Boolean>,
) {
    Text(
        "الرصيد ⇄ السعر",
        color = cc.primary,
        fontSize = 14.sp,
        fontWeight = FontWeight.ExtraBold
    )

    // This is null when there is no effective carrier or no stored balance for this carrier and
    // kind, and a null value skips the warning entirely.
    val balance = effectiveCarrier?.let { state.settings.balanceInfo(it.name, kind).value }
    // A selected plan takes priority, so its totalUnits is compared even if the units field holds
    // a different number. The typed text is only parsed when planState is null.
    val unitsBig = planState.value?.totalUnits ?: state.balanceFromInput(parseNum(unitsFieldState.value))
    // Warn when the requested units exceed the known balance
    if (balance != null && unitsBig > balance) {
        // The warning shows the known balance, then "<", then the requested units, each formatted
        // by AppState.
        Text(
            "${state.balanceText(balance)} <  ${state.unitsText(unitsBig)}",
            color = MaterialTheme.colorScheme.error,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
    }
    // The two fields share the width equally because both have weight 1f. The icon button keeps a
    // fixed 48dp.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.weight(1f)) {
            // The field shows unitsFieldState.value and its change handler does not write that
            // state itself. Typed text appears only if recalcByUnits stores it back.
            AppField(
                unitsFieldState.value,
                {
                    // recalcByUnits gets the new text as its last argument. In its parameter list
                    // unitsFieldState comes before planState, while recalcByPrice takes
                    // priceFieldState first and then unitsFieldState.
                    recalcByUnits(
                        state,
                        profile,
                        cats,
                        scope,
                        unitsFieldState,
                        planState,
                        planUnderState,
                        planOverState,
                        showingUnderState,
                        calcModeState,
                        targetUState,
                        priceFieldState,
                        it
                    )
                },
                "الرصيد (${state.currencyLabel})",
                keyboardType = KeyboardType.Decimal,
                forceLtr = true
            )
        }
        Box(Modifier.weight(1f)) {
            // This mirrors the units field: edits reach priceFieldState only through
            // recalcByPrice, which also receives unitsFieldState so it can write back the matching
            // units.
            AppField(
                priceFieldState.value,
                { recalcByPrice(state, profile, cats, scope, priceFieldState, unitsFieldState, planState, planUnderState, planOverState, showingUnderState, calcModeState, targetUState, it) },
                "السعر (${state.currencyLabel})",
                keyboardType = KeyboardType.Decimal,
                forceLtr = true
            )
        }
        // The button only sets showCatsGridState to true and never sets it back to false.
        IconButton(
            onClick = { showCatsGridState.value = true },
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(cc.container)
                .border(1.5.dp, cc.primary, RoundedCornerShape(14.dp))
                .semantics { contentDescription = "الفئات" }
        ) {
            Box(Modifier.size(24.dp)) {
                val c = cc.dark
                // The stroke width is in raw pixels, not dp, so the lines look thinner on denser
                // screens. The same value is used as the corner radius.
                val stroke = 2.2f
                Canvas(Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    // Each corner square is 38% of the box. For example, at a width of 72px, sw is
                    // 27.36px, which leaves a 17.28px gap between the left and right squares for
                    // the centre dot.
                    val sw = w * 0.38f
                    val sh = h * 0.38f
                    drawRoundRect(
                        c,
                        topLeft = androidx.compose.ui.geometry.Offset(0f, 0f),
                        size = androidx.compose.ui.geometry.Size(sw, sh),
                        cornerRadius = CornerRadius(stroke, stroke),
                        style = Stroke(stroke)
                    )
                    drawRoundRect(
                        c,
                        topLeft = androidx.compose.ui.geometry.Offset(w - sw, 0f),
                        size = androidx.compose.ui.geometry.Size(sw, sh),
                        cornerRadius = CornerRadius(stroke, stroke),
                        style = Stroke(stroke)
                    )
                    drawRoundRect(
                        c,
                        topLeft = androidx.compose.ui.geometry.Offset(0f, h - sh),
                        size = androidx.compose.ui.geometry.Size(sw, sh),
                        cornerRadius = CornerRadius(stroke, stroke),
                        style = Stroke(stroke)
                    )
                    drawRoundRect(
                        c,
                        topLeft = androidx.compose.ui.geometry.Offset(w - sw, h - sh),
                        size = androidx.compose.ui.geometry.Size(sw, sh),
                        cornerRadius = CornerRadius(stroke, stroke),
                        style = Stroke(stroke)
                    )
                }

                // The dot sits in the 15dp centre area, which is inside the gap left between the
                // four squares.
                GlowDot(
                    dotColor = c,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(15.dp)
                )
                // This canvas draws the same four outlines again. Because it comes after GlowDot
                // in the Box, it paints on top of any glow that spreads under the squares.
                Canvas(Modifier.align(Alignment.Center).fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    val sw = w * 0.38f
                    val sh = h * 0.38f
                    drawRoundRect(
                        c,
                        topLeft = androidx.compose.ui.geometry.Offset(0f, 0f),
                        size = androidx.compose.ui.geometry.Size(sw, sh),
                        cornerRadius = CornerRadius(stroke, stroke),
                        style = Stroke(stroke)
                    )
                    drawRoundRect(
                        c,
                        topLeft = androidx.compose.ui.geometry.Offset(w - sw, 0f),
                        size = androidx.compose.ui.geometry.Size(sw, sh),
                        cornerRadius = CornerRadius(stroke, stroke),
                        style = Stroke(stroke)
                    )
                    drawRoundRect(
                        c,
                        topLeft = androidx.compose.ui.geometry.Offset(0f, h - sh),
                        size = androidx.compose.ui.geometry.Size(sw, sh),
                        cornerRadius = CornerRadius(stroke, stroke),
                        style = Stroke(stroke)
                    )
                    drawRoundRect(
                        c,
                        topLeft = androidx.compose.ui.geometry.Offset(w - sw, h - sh),
                        size = androidx.compose.ui.geometry.Size(sw, sh),
                        cornerRadius = CornerRadius(stroke, stroke),
                        style = Stroke(stroke)
                    )
                }
            }
        }
    }

}
