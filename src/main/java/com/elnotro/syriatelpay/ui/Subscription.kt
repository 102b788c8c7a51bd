/*
 * Renders the subscription status card and the lock dialog that blocks transfers, both driven by
 * AppState. SubscriptionCard reads the stored subscription (subState), the server configuration
 * (subConfig) and the result of state.subscriptionGate(). It shows the status, plan, expiry, trial
 * count and price, then the device code with copy, share and WhatsApp actions. Its activation and
 * refresh actions call into AppState and report back through callbacks that set a local message.
 * SubscriptionLockDialog picks its text from the gate reason and embeds the same card, so a user
 * can activate without leaving the dialog.
 */
package com.elnotro.syriatelpay.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnotro.syriatelpay.core.GateReason
import com.elnotro.syriatelpay.core.ServerConfig
import com.elnotro.syriatelpay.core.SubStatus
import com.elnotro.syriatelpay.core.ownerWhatsappMessage
import com.elnotro.syriatelpay.core.remainingTrial
import com.elnotro.syriatelpay.core.whatsappLink
import com.elnotro.syriatelpay.export.Exporter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A null value means the subscription never expires and shows the lifetime label. Otherwise the
 * epoch milliseconds are formatted as day/month/year in the device's default time zone. Locale.US
 * keeps the digits Western whatever language the phone uses.
 */
private fun expiryText(ms: Long?): String =
    if (ms == null) "بدون انتهاء (مدى الحياة)"
    else SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(ms))

/** بطاقة حالة الاشتراك وتفعيله. */
@Composable
fun SubscriptionCard(state: AppState) {
    val context = LocalContext.current
    val settings = state.settings
    val subState = state.subState
    val subConfig = state.subConfig
    // The gate is recomputed on every recomposition, so the title and rows always follow the
    // current AppState.
    val gate = state.subscriptionGate()

    // This state survives recomposition but resets when the card leaves composition, for example
    // when the lock dialog closes.
    var code by remember { mutableStateOf("") }
    // The field is keyed on the stored phone, so a change to settings.subPhone re-seeds it and
    // discards any unsaved edit.
    var phone by remember(settings.subPhone) { mutableStateOf(settings.subPhone) }
    // The message and messageError flag are set together by the activate and refresh callbacks. A
    // null message hides the feedback line.
    var message by remember { mutableStateOf<String?>(null) }
    var messageError by remember { mutableStateOf(false) }

    // The first matching branch wins. Both active gate reasons are checked before the stored
    // DISABLED or EXPIRED status. For example, a stored TRIAL status whose gate is not allowed
    // falls through to the last branch and shows "trial ended" in the error color.
    val (statusTitle, statusColor) = when {
        gate.reason == GateReason.ACTIVE -> "الاشتراك مفعّل" to SuccessGreen
        gate.reason == GateReason.ACTIVE_GRACE -> "الاشتراك مفعّل (فترة سماح دون اتصال)" to WarningAmber
        subState.status == SubStatus.DISABLED -> "الاشتراك موقوف" to MaterialTheme.colorScheme.error
        subState.status == SubStatus.EXPIRED || gate.reason == GateReason.EXPIRED ->
            "انتهى الاشتراك" to MaterialTheme.colorScheme.error
        gate.allowed -> "الفترة التجريبية" to LocalCarrierColors.current.primary
        else -> "انتهت الفترة التجريبية" to MaterialTheme.colorScheme.error
    }

    AppCard {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    statusTitle,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 17.sp,
                    color = statusColor
                )
                // The spinner shows while an activate or refresh request started through AppState
                // is running.
                if (state.subBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = LocalCarrierColors.current.primary
                    )
                }
            }
            if (subState.plan.isNotBlank()) InfoRow("الخطة", subState.plan)
            // An ACTIVE status with no expiry still gets this row, and expiryText then shows the
            // lifetime label.
            if (subState.status == SubStatus.ACTIVE || subState.expiresAtMs != null) {
                InfoRow("ينتهي في", expiryText(subState.expiresAtMs))
            }
            // The trial counter shows if either the gate reason or the stored status points to a
            // trial, or if the status is still UNKNOWN.
            if (gate.reason == GateReason.TRIAL || gate.reason == GateReason.TRIAL_EXHAUSTED ||
                subState.status == SubStatus.TRIAL || subState.status == SubStatus.UNKNOWN
            ) {
                // This reads as "remaining of limit", for example "3 من 10" when remainingTrial
                // returns 3 and trialLimit is 10.
                InfoRow("التحويلات التجريبية المتبقية", "${remainingTrial(subState)} من ${subState.trialLimit}")
            }
            // Blank parts are dropped before joining. If only the price is set, it shows alone
            // without the bullet separator.
            if (subConfig.priceText.isNotBlank() || subConfig.durationText.isNotBlank()) {
                InfoRow(
                    "سعر الاشتراك",
                    listOf(subConfig.priceText, subConfig.durationText).filter { it.isNotBlank() }
                        .joinToString(" • ")
                )
            }
            if (subConfig.contactText.isNotBlank()) {
                Text(subConfig.contactText, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))

            Text("رمز الجهاز", fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(LocalCarrierColors.current.container)
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    state.deviceCode,
                    fontWeight = FontWeight.Black,
                    fontSize = 24.sp,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                    color = LocalCarrierColors.current.primary
                )
            }
            Text(
                "أرسل رمز الجهاز للمالك للحصول على كود التفعيل الخاص بجهازك.",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Two boxes of equal weight give each button half the row width.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SecondaryButton("نسخ الرمز") {
                        Exporter.copyToClipboard(context, "رمز الجهاز", state.deviceCode)
                        state.showToast("تم نسخ رمز الجهاز")
                    }
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SecondaryButton("مشاركة") {
                        Exporter.shareText(
                            context, "رمز جهاز حوّلها", "رمز جهازي في تطبيق «حوّلها»: ${state.deviceCode}"
                        )
                    }
                }
            }
            // The renew button further down uses the same helper, so both send the same
            // device-code message to the owner number from the server config.
            SecondaryButton("إرسال الرمز للمالك عبر واتساب") { openWhatsapp(subConfig, state, context) }

            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))

            Text("تفعيل الاشتراك", fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
            AppField(
                value = phone,
                label = "رقم هاتفك",
                onValueChange = { phone = it },
                keyboardType = KeyboardType.Phone
            )
            AppField(
                value = code,
                label = "كود التفعيل",
                onValueChange = { code = it }
            )
            // The button is disabled while subBusy is set, which stops a second activation from
            // starting while the first is pending.
            PrimaryButton(
                text = if (state.subBusy) "جارٍ التفعيل…" else "تفعيل الاشتراك",
                enabled = !state.subBusy,
                onClick = {
                    message = null
                    state.activateSubscription(code, phone) { ok, text ->
                        message = text; messageError = !ok
                        // The code is cleared only on success, so after a failure the user can
                        // correct it instead of typing it again.
                        if (ok) code = ""
                        // The result is shown both inline and as a five-second toast, styled as an
                        // error when ok is false.
                        state.showToast(text, error = !ok, durationMs = 5_000)
                    }
                }
            )
            // The color follows messageError, which each callback sets next to the text.
            message?.let { Text(it, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = if (messageError) MaterialTheme.colorScheme.error else SuccessGreen) }

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SecondaryButton("تحديث الحالة") {
                        message = null
                        // The callback gets null on success and an error text on failure. Only a
                        // failure is kept in the inline message.
                        state.refreshSubscription { err ->
                            if (err != null) {
                                message = err; messageError = true
                                state.showToast(err, error = true, durationMs = 5_000)
                            } else state.showToast("تم تحديث حالة الاشتراك")
                        }
                    }
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SecondaryButton("تجديد عبر واتساب") { openWhatsapp(subConfig, state, context) }
                }
            }
        }
    }
}

/**
 * Builds the owner message from the device code, turns the configured WhatsApp number into a link
 * and opens it with an ACTION_VIEW intent.
 */
private fun openWhatsapp(config: ServerConfig, state: AppState, context: Context) {
    val message = ownerWhatsappMessage(state.deviceCode)
    val link = whatsappLink(config.whatsappNumber, message)
    // A null link means no usable owner number is known yet, for example before the server config
    // has loaded. The user is told to refresh while online.
    if (link == null) {
        state.showToast(
            "رقم واتساب المالك غير متوفر بعد — حدّث الحالة عند توفر الإنترنت",
            error = true, durationMs = 4_500
        )
        return
    }
    // startActivity throws ActivityNotFoundException when no app can handle the link. The catch
    // turns that and any other failure into a toast instead of a crash.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    } catch (_: Exception) {
        state.showToast("تعذّر فتح واتساب على هذا الهاتف", error = true)
    }
}

/**
 * The label takes up all the remaining width through its weight, which pushes the bold value to
 * the row's end.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** نافذة قفل الاشتراك. */
@Composable
fun SubscriptionLockDialog(state: AppState) {
    val gate = state.subscriptionGate()
    // Any reason other than DISABLED or EXPIRED is treated as used-up trial transfers, for both
    // the title and the body.
    val title = when (gate.reason) {
        GateReason.DISABLED -> "الاشتراك موقوف"
        GateReason.EXPIRED -> "انتهى الاشتراك"
        else -> "انتهت التحويلات التجريبية"
    }
    val body = when (gate.reason) {
        GateReason.DISABLED ->
            "هذا الاشتراك موقوف، لذلك توقّف تنفيذ التحويلات. تواصل مع المالك عبر واتساب. السجل والزبائن والإعدادات تبقى متاحة."
        GateReason.EXPIRED ->
            "انتهت صلاحية اشتراكك، لذلك توقّف تنفيذ التحويلات. جدّد الاشتراك أو أدخل كود تفعيل جديد. السجل والزبائن والإعدادات تبقى متاحة."
        else ->
            "استخدمت كل التحويلات التجريبية المجانية. فعّل الاشتراك لمتابعة تنفيذ التحويلات. السجل والزبائن والإعدادات والمساعد تبقى متاحة."
    }
    // Dismissing only clears showSubscriptionLock. The confirm button also sets
    // settingsSectionRequest to "subscription" and switches to tab 5, so the settings screen opens
    // at the subscription section.
    AlertDialog(
        onDismissRequest = { state.showSubscriptionLock = false },
        confirmButton = {
            Button(onClick = {
                state.showSubscriptionLock = false
                state.settingsSectionRequest = "subscription"
                state.tab = 5
            }) { Text("فتح إعدادات الاشتراك") }
        },
        dismissButton = {
            TextButton(onClick = { state.showSubscriptionLock = false }) { Text("لاحقاً") }
        },
        title = { Text(title, fontWeight = FontWeight.Black) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The dialog content is capped at 560dp and scrolls, because the embedded card is
                // taller than most dialog space.
                Text(body, fontSize = 14.sp)
                // The full card is reused here, so activation, refresh and the WhatsApp actions
                // all work from inside the lock dialog.
                SubscriptionCard(state)
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = MaterialTheme.colorScheme.surface
    )
}
