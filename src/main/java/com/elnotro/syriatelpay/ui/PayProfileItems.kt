/*
 * Shows up to four selectable chips for custom profiles and keeps the chosen profile id in shared
 * state. Content filters the profile list against kind, mode, name and the carrier sections
 * AppState shows, then draws a heading and the chips. A tap updates customProfileId, state.carrier
 * and every plan-related state together.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.data.ProfileEntity

internal class PayProfileItems(
    private val profiles: State<List<ProfileEntity>>,
    private val state: AppState,
    private val customProfileId: MutableState<Long?>,
    private val plan: MutableState<Plan?>,
    private val planUnder: MutableState<Plan?>,
    private val planOver: MutableState<Plan?>,
    private val showingUnder: MutableState<Boolean>,
    private val calcMode: MutableState<String>,
    private val targetU: MutableState<Double?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A profile is kept only if it is custom and visible, is not of kind CASH or mode
        // WHOLESALE, has no ADSL in its name in any letter case, and its section is shown. Carrier
        // MTN maps to section mtn; any other value maps to syriatel.
        val profs = profiles.value
            .filter { p -> p.custom && p.visible && p.kind != "CASH" && p.mode != "WHOLESALE" && !p.name.contains("ADSL", true) && state.showSection(
                if (p.carrier == "MTN") "mtn" else "syriatel",
            ) }
        // With no matching profiles, neither the heading nor the row is emitted.
        if (profs.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "خدمات إضافية",
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the first four matches in list order get chips.
                val limited = profs.take(4)
                limited.forEach { p ->
                    val sel = customProfileId.value == p.id
                    // The click writes the id, then sets the carrier with Carrier.valueOf, which
                    // throws if the stored string matches no enum name, then passes all plan
                    // states to payScreenClearPlan.
                    FilterChip(
                        selected = sel,
                        onClick = {
                            // Tapping the already selected profile clears the selection
                            val pid: Long? =
                                p.id.let { id ->
                                    val current: Long? = customProfileId.value
                                    // If profile 7 is selected, tapping 7 gives null and tapping 9
                                    // gives 9.
                                    if (current == id) null else p.id
                                }
                            customProfileId.value = pid
                            state.carrier = Carrier.valueOf(p.carrier)
                            payScreenClearPlan(plan, planUnder, planOver, showingUnder, calcMode, targetU)
                        },
                        label = {
                            ProfileChipLabel(p)
                        },
                    )
                }
            }
        }
    }
}

/** اسم الملف على شريحته. */
@Composable
internal fun ProfileChipLabel(p: ProfileEntity) = Text(p.name, fontSize = 12.sp, maxLines = 1)
