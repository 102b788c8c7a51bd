/*
 * The app's frame: the splash while launch setup runs, the app lock when it is on, then the top
 * bar, the tab body and the bottom bar with the centre categories button. It also hosts the
 * dialogs that any tab can raise through AppState (PIN reveal, permission help, balance carrier
 * choice, operation summary, customer detail, subscription lock, USSD result) and the toast.
 * StartupErrorScreen replaces all of it when AppState could not be built.
 */
package com.elnotro.syriatelpay

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.UssdStatus
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.ui.AppField
import com.elnotro.syriatelpay.ui.AppState
import com.elnotro.syriatelpay.ui.AssistantScreen
import com.elnotro.syriatelpay.ui.BrandPrimary
import com.elnotro.syriatelpay.ui.CustomerDetailPage
import com.elnotro.syriatelpay.ui.GridIcon
import com.elnotro.syriatelpay.ui.KvGrid
import com.elnotro.syriatelpay.ui.LocalCarrierColors
import com.elnotro.syriatelpay.ui.OperationSummaryDialog
import com.elnotro.syriatelpay.ui.PrimaryButton
import com.elnotro.syriatelpay.ui.SecondaryButton
import com.elnotro.syriatelpay.ui.SubscriptionLockDialog
import com.elnotro.syriatelpay.ui.SuccessGreen
import com.elnotro.syriatelpay.ui.SyriatelRed
import com.elnotro.syriatelpay.ui.balanceOf
import com.elnotro.syriatelpay.ui.WarningAmber
import com.elnotro.syriatelpay.ussd.UssdEngine

/** The tabs in index order; the bottom bar draws 0, 1, 3 and 4, and the centre button opens 2. */
private val tabs = listOf(
    TabDef("home", "الرئيسية"),
    TabDef("pay", "تحويل"),
    TabDef("grid", "الفئات"),
    TabDef("log", "السجل"),
    TabDef("customers", "العملاء"),
)

/**
 * Its dialog flags and targets live in remember, so they outlast recomposition but reset whenever
 * AppShell leaves and re-enters composition. The frame is drawn first, then the dialogs after it.
 */
@Composable
fun AppShell(state: AppState, dark: Boolean, activity: FragmentActivity) {
    val ctx = LocalContext.current
    val cc = LocalCarrierColors.current
    // Starts true on every entry. runLaunchSetup sets it false only after all setup steps return
    // and its 850 ms delay ends.
    val showSplash = remember { mutableStateOf(true) }
    // The lock is asked once per start, only when a PIN is stored and the lock is switched on.
    var locked by remember { mutableStateOf(state.settings.lockEnabled && state.settings.pin.isNotEmpty()) }
    // These two holders pre-fill the pay tab. AppShellContent gets the MutableState holders
    // themselves, not their current values.
    val initialPhone = remember { mutableStateOf<String?>(null) }
    val initialUnits = remember { mutableStateOf<String?>(null) }
    val showBalanceChoice = remember { mutableStateOf(false) }
    // A non-null operation here opens its summary dialog below. Setting it back to null closes the
    // dialog.
    val summaryOf = remember { mutableStateOf<OperationEntity?>(null) }
    // Works the same way for the customer detail page: non-null opens it, null closes it.
    val customerOf = remember { mutableStateOf<CustomerEntity?>(null) }
    // Both pre-fill values are set before the switch to tab 1, so the pay tab sees them when it
    // opens. For example, openPay(c.tel, null) from the customer page fills the phone and leaves
    // units empty.
    val openPay = { phone: String?, units: String? ->
        initialPhone.value = phone; initialUnits.value = units; state.tab = 1
    }
    // A single lambda is used for both the balance-choice dialog and AppShellContent, so both
    // start inquiries the same way.
    val balanceInquiry = { carrier: Carrier -> state.balanceInquiry(carrier) }

    // Keyed on Unit, this runs once per entry into composition. Both calls run in one coroutine,
    // so runLaunchSetup starts only after biometricRevealSetup returns.
    LaunchedEffect(Unit) {
        biometricRevealSetup(state, ctx, activity)
        runLaunchSetup(state, activity, showSplash)
    }

    // The Surface gives every screen the theme's background and content colour, so text follows
    // dark mode.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The splash is tested before the lock, so the PIN screen appears only after launch setup.
        // The lock flag itself was read from settings at first composition, before setup ran.
        when {
            showSplash.value -> AppSplash()
            // Unlocking clears the remembered flag, so the lock is not asked again until AppShell
            // re-enters composition.
            locked -> AppLockScreen(state) { locked = false }
            else -> Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) {
                    AppTopBar(state, dark, cc)
                    // Keyed on state.tab, so each tab change animates from the old body to the new
                    // one. weight(1f) gives the body all the height left between the two bars.
                    AnimatedContent(state.tab, Modifier.weight(1f), label = "tab") { tab ->
                        AppShellContent(tab, state, initialPhone, initialUnits, showBalanceChoice, summaryOf,
                            customerOf, openPay, balanceInquiry)
                    }
                    // tabs has five entries, which meets the bottom bar's need for indexes 0 to 4.
                    AppBottomBar(tabs, state, cc)
                }
                // The centre button floats over the bottom bar's empty middle slot.
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(cc.container)
                        .clickable { state.tab = 2 }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The button is drawn after the bar's Column inside the Box, so it sits on top
                    // of the bar's empty middle slot.
                    GridIcon(cc)
                    // The label comes from the same tabs list, so renaming entry 2 changes both
                    // this button and the tab definition.
                    Text(tabs[2].label, color = cc.primary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
                // The assistant covers the shell; a tab it opens closes it.
                if (state.assistantOpen) AssistantScreen(state,
                    onNavigate = { state.tab = mapOf("pay" to 1, "log" to 3, "customers" to 4)[it] ?: 5 },
                    onClose = { state.assistantOpen = false })
                // The toast is drawn last in the Box, so it lies above the content, the centre
                // button and the assistant.
                AppToast(state, Modifier.align(Alignment.BottomCenter))
            }
        }
    }
    // Returning here skips every dialog while the splash or lock is up. Their flags in state stay
    // set, so any pending dialog appears once the shell is shown.
    if (showSplash.value || locked) return

    if (state.revealPinPrompt) PinRevealDialog(state)
    if (state.showPermissionHelp) AlertDialog(
        onDismissRequest = { state.showPermissionHelp = false },
        title = { Text("إذن الهاتف مطلوب") },
        text = { Text("حتى يرسل التطبيق أكواد التحويل ويتعرّف على الشرائح، فعّل إذن «الهاتف» من إعدادات التطبيق > الأذونات.") },
        confirmButton = { PermissionHelpSettingsButton(state, ctx) },
        dismissButton = { PermissionHelpDismissButton(state) },
    )
    // This flag is local to AppShell, so only AppShellContent, which receives it, can open this
    // dialog.
    if (showBalanceChoice.value) AlertDialog(
        onDismissRequest = { showBalanceChoice.value = false },
        title = { Text("كشف رصيد — اختر الشركة") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // If no carrier is enabled, every Carrier entry is offered instead, so the dialog
                // never lists nothing. Any entry other than MTN is labelled سيرياتل.
                state.enabledCarriers().ifEmpty { Carrier.entries }.forEach { c ->
                    SecondaryButton(if (c == Carrier.MTN) "MTN" else "سيرياتل") {
                        // The dialog is closed before the inquiry starts, so it does not stay open
                        // while the inquiry runs.
                        showBalanceChoice.value = false
                        balanceInquiry(c)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton({ showBalanceChoice.value = false }) { Text("إلغاء") } },
    )
    // Dismissing clears summaryOf, which removes this dialog on the next recomposition.
    summaryOf.value?.let { op -> OperationSummaryDialog(state, op, onDismiss = { summaryOf.value = null }) }
    customerOf.value?.let { c ->
        val balance = balanceOf(state.operations.collectAsState(), state.payments.collectAsState(), c)
        // A transfer first closes the detail page, then opens pay with the customer's tel and no
        // units.
        CustomerDetailPage(state, c, balance, onDismiss = { customerOf.value = null },
            onTransferTo = { customerOf.value = null; openPay(c.tel, null) })
    }
    if (state.showSubscriptionLock) SubscriptionLockDialog(state)
    // This dialog is composed after all the others above.
    state.ussdDialog?.let { UssdResultDialog(state, it) }
}

/** Shown when AppState could not be built; the retry starts the activity again. */
@Composable
fun StartupErrorScreen(onRetry: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("تعذّر تشغيل التطبيق", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Text("حدث خطأ أثناء تحميل البيانات. أعد المحاولة، وإن تكرر الخطأ أعد تشغيل الهاتف.",
                Modifier.padding(vertical = 16.dp), textAlign = TextAlign.Center)
            PrimaryButton("إعادة المحاولة", onClick = onRetry)
        }
    }
}

@Composable
private fun AppSplash() {
    Column(
        Modifier.fillMaxSize().background(BrandPrimary),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("حوّلها", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
        Text("جاري تجهيز التطبيق…", color = Color.White, fontSize = 14.sp)
    }
}

/** Asks the stored PIN before the shell shows; a wrong PIN shows the error and keeps the lock. */
@Composable
private fun AppLockScreen(state: AppState, onUnlocked: () -> Unit) {
    // Both the typed PIN and the error are local, so they start empty each time the lock screen is
    // composed anew.
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("التطبيق مقفل", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text("أدخل رمز PIN لفتح التطبيق.", fontSize = 14.sp)
        // Input keeps only digits, up to 8, and any edit clears the error. For example, typing
        // "12a345678901" leaves "12345678".
        AppField(pin.value, { pin.value = it.filter(Char::isDigit).take(8); error.value = null }, "رمز PIN",
            keyboardType = KeyboardType.NumberPassword, singleLine = true)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        PrimaryButton("فتح") {
            // This is a plain string comparison with the stored PIN. On a mismatch the typed PIN
            // is kept.
            if (pin.value == state.settings.pin) onUnlocked() else error.value = "رمز PIN غير صحيح"
        }
    }
}

/** Reveals the hidden amounts: checks the stored PIN, or stores a new one entered twice. */
@Composable
private fun PinRevealDialog(state: AppState) {
    // This is read on every recomposition, so once the else branch below stores a PIN, the form
    // switches to the check-only mode.
    val hasPin = state.settings.pin.isNotEmpty()
    val pin = remember { mutableStateOf("") }
    val pin2 = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { state.revealPinPrompt = false },
        title = { Text("إظهار الأرصدة") },
        text = { PinRevealForm(hasPin, state, pin, pinError, pin2) },
        confirmButton = {
            Button({
                // Branch order matters. With a stored PIN, only the match is checked and pin2 is
                // ignored. Without one, "123" fails the length rule, "1234"/"1243" fail the match,
                // and "1234"/"1234" stores the PIN, then reveals.
                when {
                    hasPin && pin.value != state.settings.pin -> pinError.value = "رمز PIN غير صحيح"
                    hasPin -> state.revealMoney()
                    pin.value.length < 4 -> pinError.value = "الرمز 4 أرقام على الأقل"
                    pin.value != pin2.value -> pinError.value = "الرمزان غير متطابقين"
                    else -> { state.settings.pin = pin.value; state.revealMoney() }
                }
            }) { Text("تأكيد") }
        },
        dismissButton = { TextButton({ state.revealPinPrompt = false }) { Text("إلغاء") } },
    )
}

/** The USSD reply: title and message in the status colour, the receipt lines, and the dialer when a fallback code exists. */
@Composable
private fun UssdResultDialog(state: AppState, d: AppState.UssdDialogData) {
    val ctx = LocalContext.current
    // The when covers every UssdStatus with no else, so adding a status needs a new colour branch
    // here.
    val color = when (d.status) {
        UssdStatus.SUCCESS -> SuccessGreen
        UssdStatus.FAILED -> SyriatelRed
        UssdStatus.UNKNOWN -> WarningAmber
    }
    AlertDialog(
        onDismissRequest = { state.ussdDialog = null },
        title = { Text(d.title, color = color, fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(d.message)
                // The receipt grid appears only when lines exist and the list is not empty. A null
                // or empty list shows the message alone.
                d.receiptLines?.takeIf { it.isNotEmpty() }?.let { KvGrid(it) }
            }
        },
        confirmButton = { Button({ state.ussdDialog = null }) { Text("حسناً") } },
        dismissButton = {
            d.fallbackCode?.let { code ->
                TextButton({ UssdEngine.openDialer(ctx, code); state.ussdDialog = null }) { Text("فتح لوحة الاتصال") }
            }
        },
    )
}

@Composable
private fun AppToast(state: AppState, modifier: Modifier) {
    // When there is no toast, nothing is drawn and no space is taken.
    val msg = state.toast ?: return
    // The 84 dp bottom padding sits above the navigation inset. Against the 64 dp bottom bar, that
    // leaves 84 − 64 = 20 dp between the toast and the bar.
    Surface(
        modifier.navigationBarsPadding().padding(start = 20.dp, end = 20.dp, bottom = 84.dp).fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (state.toastError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.inverseSurface,
        contentColor = if (state.toastError) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.inverseOnSurface,
        shadowElevation = 6.dp,
    ) {
        Text(msg, Modifier.padding(horizontal = 16.dp, vertical = 12.dp), fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}
