/*
 * Renders one lazy-list item of the pay screen: a row with a balance-inquiry button and a history
 * button, then a row with a favorites button. The class captures the screen's values and shared
 * MutableState holders when it is built, and the host's item lambda calls invoke with the
 * LazyItemScope and an index that is never used. Clicks either start an inquiry, flip a
 * MutableState flag that other code reads, or pass a saveFavorite call to state.io.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.ProfileEntity

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are owned by the caller, so a write here triggers recomposition wherever
 * that state is read.
 */
class PayScreenItemContent(
    private val profile: ProfileEntity?,
    private val effectiveCarrier: Carrier?,
    private val state: AppState,
    private val kind: String,
    private val scope: CoroutineScope,
    private val enabledCarriers: List<Carrier>,
    private val kinds: List<String>,
    private val mode: String,
    private val progressText: MutableState<String>,
    private val showBalanceChoices: MutableState<Boolean>,
    private val showHistory: MutableState<Boolean>,
    private val customer: CustomerEntity?,
    private val phone: MutableState<String>,
    private val unitsField: MutableState<String>,
    private val priceField: MutableState<String>,
) {

    /**
     * Called from the host's lazy list item with its LazyItemScope and index.
     */
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ): Unit = item.run {
        // This spacer and the one before the second row give 8dp of vertical gap.
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The click tries three cases in order. First, an already chosen carrier whose
                // profile has a non-blank balance template. Next, exactly one enabled carrier.
                // Otherwise, it opens the balance-choice selector.
                IconLabelButton("wallet", "كشف رصيد", onClick = {
                    val selectedProfile = profile
                    when {
                        // This branch needs all three conditions; if any one fails, control falls
                        // through to the single-carrier check.
                        effectiveCarrier != null && selectedProfile != null && selectedProfile.balanceTemplate.isNotBlank() ->
                            state.balanceInquiry(effectiveCarrier, kind)

                        // For example, with no chosen carrier and enabledCarriers holding one
                        // carrier, this branch runs; with zero or two carriers, the else branch
                        // sets showBalanceChoices.
                        enabledCarriers.size == 1 -> {
                            val targetCarrier = enabledCarriers.first()
                            // Fall back to units when the current kind isn't offered.
                            val targetKind = if (kind in kinds) kind else "UNITS"
                            // The profile is looked up by carrier, the possibly replaced kind and
                            // the screen mode, and the lookup may return null.
                            val targetProfile = state.profileFor(
                                targetCarrier,
                                targetKind,
                                mode
                            )
                            // A null profile and a blank template lead to the same toast, so no
                            // inquiry starts without a code to render.
                            if (targetProfile != null && targetProfile.balanceTemplate.isNotBlank())
                                state.balanceInquiry(targetCarrier, targetKind)
                            else
                                state.showToast("لا يوجد كود كشف رصيد", true)
                        }

                        else -> showBalanceChoices.value = true
                    }
                })
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // This only raises the flag; whatever reads showHistory does the displaying.
                IconLabelButton("search", "استعلام سابق", onClick = { showHistory.value = true })
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The phone is normalized before it is validated, so the check sees the normalized
                // form, and that same form is what gets saved. The success toast is issued right
                // after state.io is called, and the code does not check the save's outcome.
                IconLabelButton("star", "مفضلة", onClick = {
                    val favoritePhone = normalizeSyrianPhone(phone.value)
                    if (!isValidSyrianPhone(favoritePhone)) {
                        // The labelled return leaves only this click lambda, so nothing is saved
                        // for an invalid number.
                        state.showToast("أدخل رقماً صحيحاً أولاً", true); return@IconLabelButton
                    }
                    state.io {
                        saveFavorite(
                            state,
                            customer,
                            favoritePhone,
                            kind,
                            unitsField,
                            priceField,
                        )
                    }
                    state.showToast("تم الحفظ في المفضلة")
                })
            }
        }
    }
}
