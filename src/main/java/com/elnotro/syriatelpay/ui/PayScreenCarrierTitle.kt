/*
 * Composable title that joins a fixed prefix string with a carrier-specific label, picked by a
 * when over the nullable carrier.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elnotro.syriatelpay.core.Carrier

// Title text followed by a label for the effective carrier (empty when there is none).
internal class PayScreenCarrierTitle(private val effectiveCarrier: Carrier?) {
    @Composable
    operator fun invoke() {
        // The when has no else branch, so a new Carrier entry will not compile until it gets a
        // label here.
        val label = when (effectiveCarrier) {
            null -> ""
            Carrier.MTN -> "\ud83d\udfe1 MTN"
            Carrier.SYRIATEL -> "\ud83d\udd34 \u0633\u064a\u0631\u064a\u062a\u0644"
        }
        Text("\u0627\u0644\u0641\u0626\u0627\u062a ".plus(label), fontWeight = FontWeight.ExtraBold)
    }
}
