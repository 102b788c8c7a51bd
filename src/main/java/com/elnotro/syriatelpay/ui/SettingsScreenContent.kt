/*
 * Renders the settings card: each control writes its choice into the in-memory AppState, the
 * persisted Settings, or both, and then calls bump(tick). The text fields keep local drafts that
 * are remembered against tick.intValue. Whenever the tick value changes, those drafts are thrown
 * away and read again from their source.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elnotro.syriatelpay.core.CurrencyScale
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.core.plainNum
import com.elnotro.syriatelpay.data.Settings

@Composable
internal fun SettingsSectionCard(
  s: AppState,
  settings: Settings,
  tick: MutableIntState,
) {
  Column {
    AppCard {
      Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Text("العملة", fontWeight = FontWeight.ExtraBold)
        val opts = listOf("قديمة (2,000)", "جديدة (20)", "الاثنين معاً")
        // Maps the current scale to a segment position (OLD 0, NEW 1, BOTH 2), which must match
        // the order of opts.
        val idx = when (s.currencyScale) {
          CurrencyScale.OLD -> 0; CurrencyScale.NEW -> 1; CurrencyScale.BOTH -> 2
        }
        // The reverse mapping treats any index other than 1 or 2 as OLD, so picking index 2 yields
        // BOTH.
        Segmented(opts, idx, {
          s.updateCurrencyScale(
            when (it) { 1 -> CurrencyScale.NEW; 2 -> CurrencyScale.BOTH; else -> CurrencyScale.OLD }
          ); bump(tick)
        })

        Spacer(Modifier.height(4.dp))
        ToggleRow("إخفاء الأرباح والأرصدة والديون", s.hideMoney) {
          // Turning the option on sets both the state flag and the persisted flag directly.
          // Turning it off goes through s.toggleHideMoney() instead.
          if (it) { s.hideMoney = true; settings.hideMoney = true } else s.toggleHideMoney()
          bump(tick)
        }
        ToggleRow("الوضع الليلي", s.dark) {
          // Picking a theme by hand also turns off followSystemTheme, so the explicit choice is
          // kept. themeTick is incremented on every change.
          s.dark = it; settings.darkMode = it; settings.followSystemTheme = false; s.themeTick++; bump(tick)
        }
        ToggleRow("اتباع مظهر النظام", settings.followSystemTheme) {
          settings.followSystemTheme = it; s.themeTick++; bump(tick)
        }
        ToggleRow("التأكيد قبل تنفيذ التحويل", settings.confirmBeforeSend) {
          settings.confirmBeforeSend = it; bump(tick)
        }
        ToggleRow("تسجيل العمليات كدين افتراضياً", settings.debtByDefault) {
          settings.debtByDefault = it; bump(tick)
        }

        // Low-balance warning threshold (shown empty when not above 0)
        var lowTh by remember(tick.intValue) {
          // A threshold of 0 or below shows an empty field rather than "0". An unsaved edit is
          // lost when tick changes, for example after any toggle above.
          mutableStateOf(settings.lowBalanceThreshold.takeIf { it > 0 }?.let { plainNum(it) } ?: "")
        }
        AppField(lowTh, { lowTh = it }, "تنبيه رصيد أقل من", keyboardType = KeyboardType.Decimal)
        // The typed text is stored only when this button is pressed, after passing through
        // parseNum.
        TextButton(onClick = { settings.lowBalanceThreshold = parseNum(lowTh); s.showToast("تم الحفظ") }) {
          Txt("حفظ التنبيه", color = AppBlue)
        }

        // Owner name
        var owner by remember(tick.intValue) { mutableStateOf(s.ownerName) }
        AppField(owner, { owner = it }, "اسمك")
        // The name is trimmed and stored only on this button press, not while typing.
        TextButton(onClick = { s.updateOwnerName(owner.trim()); s.showToast("تم الحفظ") }) {
          Txt("حفظ الاسم", color = AppBlue)
        }

    // Store/shop name
    var store by remember(tick.intValue) { mutableStateOf(settings.storeName) }
    // Unlike the owner field, every keystroke already stores the trimmed text. The button then
    // writes the same value again and shows the toast.
    AppField(store, { store = it; settings.storeName = it.trim() }, "اسم المحل")
    TextButton(onClick = { settings.storeName = store.trim(); s.showToast("تم الحفظ") }) {
      Txt("حفظ الاسم", color = AppBlue)
        }
      }
    }
  }
}
