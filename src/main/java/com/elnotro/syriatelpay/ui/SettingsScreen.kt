/*
 * The settings tab: one lazy list of the settings sections, in the order preferences, own numbers,
 * subscription, section visibility, SIMs, app lock, assistant memory, USSD profiles, purchase
 * cost, data and about. The shared refresh counter makes the sections re-read the saved settings
 * after a change. A request in state.settingsSectionRequest scrolls to its section once.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.parseNum
import com.elnotro.syriatelpay.data.ProfileEntity
import com.elnotro.syriatelpay.ussd.SimHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bumps the shared refresh counter, so whatever reads it re-reads the settings. */
internal fun bump(refresh: MutableIntState) { refresh.intValue++ }

/** شاشة الإعدادات. */
@Composable
fun SettingsScreen(state: AppState) {
    val context = LocalContext.current
    val refresh = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val profiles by state.profiles.collectAsState()
    val editing = remember { mutableStateOf<ProfileEntity?>(null) }
    val showLicenses = remember { mutableStateOf(false) }

    // The lock dialog asks for the subscription section: scroll there once, then drop the request.
    LaunchedEffect(state.settingsSectionRequest) {
        // Index 3 is the subscription item: title, preferences and own numbers come first.
        if (state.settingsSectionRequest == "subscription") listState.scrollToItem(3)
        state.settingsSectionRequest = null
    }

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        state = listState,
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item("title") {
            Text("الإعدادات", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = MaterialTheme.colorScheme.primary)
        }
        item("prefs") { SettingsSectionItem(state, state.settings, refresh) }
        item("own") { SettingsTitleItem(state, refresh) }
        item("subscription") { SectionTitle("الاشتراك"); SettingsSubscriptionItem(state) }
        item("sections") { SectionsVisibilityItem(state, refresh) }
        item("sims") {
            SectionTitle("الشرائح والأذونات")
            val hasPerms = remember(refresh.intValue) { SimHelper.hasCallPermission(context) && SimHelper.hasPhoneStatePermission(context) }
            val sims = remember(refresh.intValue) { SimHelper.sims(context) }
            SimsStatusItem(hasPerms, sims, state, context, refresh)
            SimSlotsCard(state, refresh)
        }
        item("lock") { SectionTitle("قفل التطبيق"); AppLockItemContent(state, refresh) }
        item("memory") { SectionTitle("ذاكرة المساعد"); MemoryCardItem(state, refresh) }
        item("profilesTitle") { SectionTitle("ملفات الأكواد (USSD)") }
        items(profiles, key = { it.id }) { ProfilesItemContent(it, state, editing) }
        item("purchase") { SectionTitle("كلفة الشراء"); PurchaseCostCard(state, refresh) }
        item("data") { SectionTitle("البيانات"); SettingsDataCard(state) }
        item("about") { SectionTitle("حول التطبيق"); AboutScreenItemContent(context, state, showLicenses) }
    }

    editing.value?.let { ProfileEditDialog(state, it) { editing.value = null } }
    if (showLicenses.value) AboutLicensesDialog { showLicenses.value = false }
}

/** The SIM each carrier's codes are dialled from, one segmented choice per carrier. */
@Composable
private fun SimSlotsCard(state: AppState, refresh: MutableIntState) {
    AppCard {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(Carrier.SYRIATEL, Carrier.MTN).forEach { c ->
                val slot = remember(refresh.intValue) { state.settings.simSlotFor(c.name) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (c == Carrier.MTN) "شريحة MTN" else "شريحة سيريتل", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Segmented(listOf("SIM 1", "SIM 2"), slot, { state.settings.setSimSlotFor(c.name, it); bump(refresh) }, Modifier.weight(1f))
                }
            }
        }
    }
}

/** Per carrier: the last bought units and what was paid, saved through SavePurchaseCost. */
@Composable
private fun PurchaseCostCard(state: AppState, refresh: MutableIntState) {
    AppCard {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("أدخل كمية الوحدات التي اشتريتها والمبلغ الذي دفعته، لتُحسب كلفة كل عملية وربحها.", fontSize = 13.sp, color = MutedColor)
            state.enabledCarriers().forEach { c ->
                val saved = remember(refresh.intValue) { state.settings.purchaseCost(c.name) }
                var units by remember(refresh.intValue) { mutableStateOf(saved?.let { state.balanceInput(it.first) } ?: "") }
                var paid by remember(refresh.intValue) { mutableStateOf(saved?.let { state.moneyInput(it.second) } ?: "") }
                Text(if (c == Carrier.MTN) "MTN" else "سيريتل", fontWeight = FontWeight.ExtraBold)
                AppField(units, { units = it }, "الوحدات المشتراة", keyboardType = KeyboardType.Decimal)
                AppField(paid, { paid = it }, "المبلغ المدفوع (${state.currencyLabel})", keyboardType = KeyboardType.Decimal)
                PrimaryButton("حفظ كلفة شراء " + (if (c == Carrier.MTN) "MTN" else "سيريتل")) {
                    val u = parseNum(units); val p = parseNum(paid)
                    if (u <= 0 || p <= 0) { state.showToast("أدخل الكمية والمبلغ", true); return@PrimaryButton }
                    state.io { SavePurchaseCost(state, c, state.balanceFromInput(u), state.moneyFromInput(p)) { bump(refresh) }() }
                }
            }
        }
    }
}

/** Backup, auto backup, deleting old operations and clearing everything, each delete confirmed. */
@Composable
private fun SettingsDataCard(state: AppState) {
    var auto by remember { mutableStateOf(state.settings.autoBackup) }
    var days by remember { mutableStateOf("90") }
    // "old" or "all" while its confirm dialog is open.
    var confirm by remember { mutableStateOf<String?>(null) }
    AppCard {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ToggleRow("نسخة احتياطية تلقائية يومية", auto) { auto = it; state.settings.autoBackup = it }
            AppField(days, { days = it.filter(Char::isDigit) }, "عدد الأيام", keyboardType = KeyboardType.Number)
            SecondaryButton("حذف العمليات الأقدم من $days يوماً") {
                if ((days.toIntOrNull() ?: 0) > 0) confirm = "old" else state.showToast("أدخل عدد الأيام", true)
            }
            SecondaryButton("مسح كل البيانات") { confirm = "all" }
        }
    }
    when (confirm) {
        "old" -> ConfirmDialog(
            "حذف العمليات القديمة", "ستُحذف نهائياً كل العمليات الأقدم من $days يوماً.", "حذف",
            { val d = days.toInt(); state.io { DeleteOldOperations(d, state)() } }, { confirm = null },
        )
        "all" -> ConfirmDialog(
            "مسح كل البيانات", "ستُحذف نهائياً كل العمليات والزبائن والدفعات والمفضلة. الفئات والإعدادات تبقى.", "مسح الكل",
            { state.io { ClearAllData(state)(); withContext(Dispatchers.Main) { state.showToast("تم مسح كل البيانات") } } },
            { confirm = null },
        )
    }
}
