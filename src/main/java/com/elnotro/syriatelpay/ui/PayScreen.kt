/*
 * The pay tab. It owns the form's state holders and hands them to its pieces in screen order: the
 * carrier header, the phone field, the extra-service profiles, the units ⇄ price calculator, the
 * plan card, the send button, the inquiry and favourite actions and the favourites list. Its
 * dialogs (customers and contacts, categories grid, balance carrier choice, operation inquiry,
 * missing secrets, confirm before send) open from flags the pieces raise. Prefills come from the
 * shell (phone, units), from shared text (state.sharedText) and from state.payKindPreset; each is
 * cleared once applied.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.ParsedContact
import com.elnotro.syriatelpay.core.Plan
import com.elnotro.syriatelpay.core.capPhoneInput
import com.elnotro.syriatelpay.core.carrierForPhone
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.core.parseNum

@Composable
fun PayScreen(
    state: AppState,
    initialPhone: String?,
    onClearInitialPhone: () -> Unit,
    initialUnits: String?,
    onClearInitialUnits: () -> Unit,
    onManageCategories: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val profiles = state.profiles.collectAsState()
    val categories by state.categories.collectAsState()
    val customers by state.customers.collectAsState()
    val favorites by state.favorites.collectAsState()
    state.uiTick
    val phone = remember { mutableStateOf("") }
    val kindIdx = remember { mutableIntStateOf(0) }
    val customProfileId = remember { mutableStateOf<Long?>(null) }
    val unitsField = remember { mutableStateOf("") }
    val priceField = remember { mutableStateOf("") }
    val plan = remember { mutableStateOf<Plan?>(null) }
    val planUnder = remember { mutableStateOf<Plan?>(null) }
    val planOver = remember { mutableStateOf<Plan?>(null) }
    val showingUnder = remember { mutableStateOf(false) }
    val calcMode = remember { mutableStateOf("upper") }
    val targetU = remember { mutableStateOf<Double?>(null) }
    val showCustomers = remember { mutableStateOf(false) }
    val showCatsGrid = remember { mutableStateOf(false) }
    val showBalanceChoices = remember { mutableStateOf(false) }
    val showHistory = remember { mutableStateOf(false) }
    // The operation inquiry's progress and answer text.
    val progressText = remember { mutableStateOf("") }
    val askSecrets = remember { mutableStateOf<List<String>>(emptyList()) }
    val askConfirm = remember { mutableStateOf(false) }

    val kinds = if (state.showSection("postpaid")) listOf("UNITS", "BILLS") else listOf("UNITS")
    val customProfile = profiles.value.firstOrNull { it.id == customProfileId.value }
    val kind = customProfile?.kind ?: kinds[kindIdx.intValue.coerceIn(0, kinds.lastIndex)]
    val detected = carrierForPhone(phone.value)
    // The carrier counts once the number names it, the user chose it, or a profile brought it.
    val effectiveCarrier = if (state.carrierManual || detected != null || customProfile != null) state.carrier else null
    val carrier = effectiveCarrier ?: state.carrier
    val profile = customProfile ?: state.profileFor(carrier, kind, "RETAIL")
    val cats = remember(categories, carrier, kind) { state.catsFor(carrier, kind) }
    val customer = customers.firstOrNull { it.tel == normalizeSyrianPhone(phone.value) }
    val cc = rememberCarrierAccent(effectiveCarrier, state.dark)
    val send = { confirmed: Boolean ->
        sendPayTransfer(state, profile, effectiveCarrier, kind, customer, phone, plan, calcMode, targetU, priceField, askSecrets, askConfirm, confirmed) {
            /*
             * Wraps resetPayForm as a no-argument callback holding the app state and the pay screen's state
             * holders, so it can be passed wherever a Function0 is expected.
             */
            resetPayForm(
                state,
                phone,
                kindIdx,
                unitsField,
                priceField,
                plan,
                planUnder,
                planOver,
                showingUnder,
                calcMode,
                targetU,
            )
        }
    }

    LaunchedEffect(initialPhone) {
        if (initialPhone != null) {
            phone.value = capPhoneInput(initialPhone)
            carrierForPhone(phone.value)?.let { state.carrier = it; state.carrierManual = false }
            onClearInitialPhone()
        }
    }
    LaunchedEffect(initialUnits, cats) {
        if (initialUnits != null && profile != null && cats.isNotEmpty()) {
            recalcByUnits(state, profile, cats, scope, unitsField, plan, planUnder, planOver, showingUnder, calcMode, targetU, priceField, initialUnits)
            onClearInitialUnits()
        }
    }
    // Shared text fills the first valid Syrian number it holds.
    LaunchedEffect(state.sharedText) {
        val t = state.sharedText ?: return@LaunchedEffect
        state.sharedText = null
        val found = Regex("[+0-9٠-٩][0-9٠-٩ ()\\-]{7,}").findAll(t)
            .map { normalizeSyrianPhone(it.value) }.firstOrNull { isValidSyrianPhone(it) }
        if (found != null) applyPickedContact(state, phone, ParsedContact("", found))
        else state.showToast("ما لقيت رقم سوري بالنص المشارك", true)
    }
    LaunchedEffect(state.payKindPreset) {
        state.payKindPreset?.let { kindIdx.intValue = kinds.indexOf(it).coerceAtLeast(0); state.payKindPreset = null }
    }

    CompositionLocalProvider(LocalCarrierColors provides cc) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item(contentType = "header") {
                with(PayCarrierHeader(effectiveCarrier, detected, state, cc, kinds, state.settings.simSlotFor(carrier.name), phone,
                    kindIdx, customProfileId, plan, planUnder, planOver, showingUnder, calcMode, targetU, unitsField, priceField)) { Content() }
            }
            item(contentType = "phone") {
                PayPhoneItem(cc, customer, state, phone, plan, planUnder, planOver, showingUnder, calcMode, targetU, showCustomers)
            }
            item(contentType = "profiles") {
                with(PayProfileItems(profiles, state, customProfileId, plan, planUnder, planOver, showingUnder, calcMode, targetU)) { Content() }
            }
            if (profile != null) item(contentType = "calc") {
                PayScreenItem(cc, effectiveCarrier, state, kind, plan, unitsField, profile, cats, scope, planUnder, planOver,
                    showingUnder, calcMode, targetU, priceField, showCatsGrid)
            }
            item(contentType = "plan") {
                if (plan.value != null) PlanCard(plan, cc, state, calcMode, targetU, showingUnder, planOver, planUnder, priceField).Content()
            }
            item(contentType = "send") {
                PrimaryButton(if (state.busy) "جارٍ التحويل…" else "تنفيذ التحويل", enabled = !state.busy) { send(false) }
            }
            item(contentType = "actions") {
                PayScreenItemContent(profile, effectiveCarrier, state, kind, scope, state.enabledCarriers(), kinds, "RETAIL",
                    progressText, showBalanceChoices, showHistory, customer, phone, unitsField, priceField)(this, 0)
            }
            if (profile != null && favorites.isNotEmpty()) {
                item(contentType = "favoritesTitle") { SectionTitle("المفضلة") }
                items(favorites.size, key = { favorites[it].id }, contentType = { "favorite" }) {
                    PayFavoriteItem(favorites, state, kinds, profile, cats, scope, phone, kindIdx, unitsField, plan, planUnder,
                        planOver, showingUnder, calcMode, targetU, priceField)(this, it)
                }
            }
        }

        if (showCustomers.value) {
            val query = remember { mutableStateOf("") }
            val list = customers.filter { !it.hidden && (it.name.contains(query.value, true) || it.tel.contains(query.value)) }
            AlertDialog(
                onDismissRequest = { showCustomers.value = false },
                title = { Text("اختيار زبون", fontWeight = FontWeight.ExtraBold) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SecondaryButton("من جهات الاتصال") {
                            showCustomers.value = false
                            pickContact(ctx, state, phone)
                        }
                        AppField(query.value, { query.value = it }, "بحث بالاسم أو الرقم")
                        if (list.isEmpty()) InfoText("لا يوجد زبائن")
                        LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            items(list.size, key = { list[it].id }) { ItemContent(list, state, phone, showCustomers).Content(this, it) }
                        }
                    }
                },
                confirmButton = { TextButton({ showCustomers.value = false }) { Text("إغلاق") } },
            )
        }

        if (showCatsGrid.value && profile != null) {
            val rows = cats.sortedWith(PayScreenUnitsComparator()).chunked(3)
            AlertDialog(
                onDismissRequest = { showCatsGrid.value = false },
                title = { PayScreenCarrierTitle(effectiveCarrier)() },
                text = {
                    if (rows.isEmpty()) Column {
                        InfoText("لا توجد فئات لهذه الشركة والنوع")
                        TextButton({ showCatsGrid.value = false; onManageCategories() }) { Text("إدارة الفئات") }
                    } else LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(rows.size) {
                            PayScreenItemRow(rows, cc, state, profile, cats, scope, plan, unitsField, planUnder, planOver, showingUnder,
                                calcMode, targetU, priceField, showCatsGrid)(this, it)
                        }
                    }
                },
                confirmButton = { TextButton({ showCatsGrid.value = false }) { Text("إغلاق") } },
            )
        }

        if (showBalanceChoices.value) {
            AlertDialog(
                onDismissRequest = { showBalanceChoices.value = false },
                title = { Text("كشف رصيد", fontWeight = FontWeight.ExtraBold) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (state.enabledCarriers().isEmpty()) InfoText("لا توجد شركة مفعّلة")
                        state.enabledCarriers().forEach { c ->
                            SecondaryButton(if (c == Carrier.MTN) "MTN" else "سيرياتل") {
                                showBalanceChoices.value = false
                                state.balanceInquiry(c)
                            }
                        }
                    }
                },
                confirmButton = { TextButton({ showBalanceChoices.value = false }) { Text("إغلاق") } },
            )
        }

        if (showHistory.value) {
            val enabled = state.enabledCarriers().ifEmpty { listOf(carrier) }
            val histIdx = remember { mutableIntStateOf(enabled.indexOf(carrier).coerceAtLeast(0)) }
            val opNumber = remember { mutableStateOf("") }
            val close = { showHistory.value = false; progressText.value = "" }
            AlertDialog(
                onDismissRequest = close,
                title = { Text("استعلام عن عملية سابقة", fontWeight = FontWeight.ExtraBold) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Segmented(enabled.map { if (it == Carrier.MTN) "MTN" else "سيرياتل" }, histIdx.intValue.coerceIn(0, enabled.lastIndex),
                            { histIdx.intValue = it }, Modifier.fillMaxWidth())
                        AppField(opNumber.value, { opNumber.value = it }, "رقم العملية (اختياري)",
                            keyboardType = androidx.compose.ui.text.input.KeyboardType.Number, forceLtr = true)
                        if (progressText.value.isNotBlank()) Text(progressText.value)
                    }
                },
                confirmButton = {
                    TextButton({
                        progressText.value = "⏳ جارٍ الاستعلام…"
                        state.operationInquiry(enabled[histIdx.intValue.coerceIn(0, enabled.lastIndex)], parseNum(opNumber.value).toInt()) {
                            progressText.value = it
                        }
                    }) { Text("استعلام") }
                },
                dismissButton = { TextButton(close) { Text("إغلاق") } },
            )
        }

        if (askSecrets.value.isNotEmpty()) {
            val inputs = remember { mutableStateMapOf<String, String>() }
            AlertDialog(
                onDismissRequest = { askSecrets.value = emptyList() },
                title = { Text("بيانات ${if (carrier == Carrier.MTN) "MTN" else "سيرياتل"} ناقصة", fontWeight = FontWeight.ExtraBold) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        askSecrets.value.forEach { key ->
                            AppField(inputs[key].orEmpty(), { inputs[key] = it }, if (key == "dist") "رمز الموزع" else "كلمة السر",
                                keyboardType = androidx.compose.ui.text.input.KeyboardType.NumberPassword, forceLtr = true)
                        }
                    }
                },
                confirmButton = {
                    TextButton({
                        askSecrets.value.forEach { state.settings.setSecret(carrier.name, it, inputs[it].orEmpty()) }
                        askSecrets.value = emptyList()
                        send(false)
                    }) { Text("حفظ ومتابعة") }
                },
                dismissButton = { TextButton({ askSecrets.value = emptyList() }) { Text("إلغاء") } },
            )
        }

        if (askConfirm.value) {
            val p = plan.value
            ConfirmDialog(
                title = "تأكيد التحويل",
                message = "تحويل ${p?.let { state.unitsText(it.totalUnits) } ?: ""} وحدة بسعر ${p?.let { state.moneyPlain(it.totalPrice, true) } ?: ""} " +
                    "إلى ${customer?.name?.ifBlank { null } ?: phone.value}؟",
                confirmLabel = "تحويل",
                onConfirm = { send(true) },
                onDismiss = { askConfirm.value = false },
            )
        }
    }
}
