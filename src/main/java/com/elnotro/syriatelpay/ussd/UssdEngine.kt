/*
 * Runs one USSD request on a chosen SIM and turns the reply into a UssdOutcome, with a dialer
 * fallback and secret masking for display. execute checks the API level and CALL_PHONE, scopes a
 * TelephonyManager to the slot's subscription through SimHelper, then suspends until a callback, a
 * send exception or a 60-second timeout settles it. Every resume is guarded by isActive, so only
 * the first result counts. attempted says whether the request may have reached the network, and
 * ambiguous marks a timeout.
 */
package com.elnotro.syriatelpay.ussd

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import com.elnotro.syriatelpay.core.UssdStatus
import com.elnotro.syriatelpay.core.parseUssdResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reliability contract:
 *  - [execute] performs exactly ONE USSD session. It NEVER retries or resends.
 *  - On timeout it returns UssdStatus.UNKNOWN marked as ambiguous.
 *  - [openDialer] opens the system dialer with the code.
 */
object UssdEngine {

    /** Run one USSD session on the chosen SIM and return the parsed outcome. */
    @Suppress("DEPRECATION")
    suspend fun execute(context: Context, code: String, simSlot: Int): UssdOutcome {
        // sendUssdRequest and its callback class need API 26, so older devices get UNKNOWN with
        // attempted false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return UssdOutcome(UssdStatus.UNKNOWN,
                "إصدار أندرويد قديم لا يدعم تنفيذ الأكواد داخل التطبيق.", attempted = false)
        }
        // sendUssdRequest() needs CALL_PHONE; bail out with an actionable message instead.
        if (!SimHelper.hasCallPermission(context)) {
            // Nothing was sent, so attempted is false and a retry cannot double-send.
            return UssdOutcome(
                UssdStatus.FAILED,
                "لم يُمنح إذن الاتصال للتطبيق.",
                attempted = false,
            )
        }

        val baseTm = context.getSystemService(TelephonyManager::class.java)
            ?: return UssdOutcome(UssdStatus.FAILED, "خدمة الهاتف غير متاحة.", attempted = false)
        // Scope to the exact SIM the UI showed — critical for correctness with two SIMs.
        val subId = SimHelper.subscriptionIdForSlot(context, simSlot)
        // With no SIM in the slot, or if createForSubscriptionId throws, the unscoped default
        // manager is used only when fewer than two SIMs are listed; with two, nothing is sent, so
        // the request never runs on the other line.
        val tm = (if (subId != null) {
            try { baseTm.createForSubscriptionId(subId) } catch (_: Exception) { null }
        } else null) ?: baseTm.takeIf { SimHelper.sims(context).size < 2 }
            ?: return UssdOutcome(UssdStatus.FAILED, "تعذّر اختيار الشريحة المحددة. تحقق من شريحة الشركة بالإعدادات.", attempted = false)

        // On expiry the inner block is cancelled and null is returned, which is handled below as
        // ambiguous.
        val outcome = withTimeoutOrNull(60_000) {
            suspendCancellableCoroutine<UssdOutcome> { cont ->
                val callback = object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(
                        telephonyManager: TelephonyManager,
                        request: String,
                        response: CharSequence,
                    ) {
                        // The same trimmed text feeds parseUssdResponse and is kept as
                        // message.
                        val text = response.toString().trim()
                        // After a timeout the continuation is no longer active, so a late reply is
                        // dropped instead of resuming twice.
                        if (cont.isActive) {
                            cont.resume(UssdOutcome(parseUssdResponse(text), text, attempted = true))
                        }
                    }

                    // attempted is true because the request reached the telephony stack;
                    // failureCode is shown inside the message.
                    override fun onReceiveUssdResponseFailed(
                        telephonyManager: TelephonyManager,
                        request: String,
                        failureCode: Int,
                    ) {
                        if (cont.isActive) {
                            cont.resume(
                                UssdOutcome(
                                    UssdStatus.FAILED,
                                    "فشل تنفيذ الكود (رمز الخطأ $failureCode). تحقق من الشريحة والشبكة.",
                                    attempted = true,
                                )
                            )
                        }
                    }
                }

                try {
                    // Callbacks run on the main looper, whatever the caller's dispatcher.
                    tm.sendUssdRequest(code, callback, Handler(Looper.getMainLooper()))
                } catch (se: SecurityException) {
                    if (cont.isActive) cont.resume(
                        UssdOutcome(UssdStatus.FAILED, "رفض النظام التنفيذ: تأكد من إذن الاتصال.", attempted = false)
                    )
                } catch (e: Exception) {
                    if (cont.isActive) cont.resume(
                        UssdOutcome(UssdStatus.FAILED, "تعذّر تنفيذ الكود: ${e.message ?: "خطأ غير معروف"}", attempted = false)
                    )
                }
            }
        }

        // Timed out with no callback: ambiguous — do NOT allow an automatic resend.
        return outcome ?: UssdOutcome(
            status = UssdStatus.UNKNOWN,
            message = "لم يصل رد من الشركة بعد. تحقق من الرصيد قبل أي إعادة — لا تعيد الإرسال تلقائياً.",
            attempted = true,
            ambiguous = true,
        )
    }

    /** Open the system dialer with the code. */
    fun openDialer(context: Context, code: String) {
        // Uri.encode escapes '#' but leaves '*', so "*123#" becomes "tel:*123%23" and the code
        // survives intact in the URI.
        val uri = Uri.parse("tel:" + Uri.encode(code))
        val intent = Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing dialer or any start failure is swallowed, so the caller gets no feedback.
        try { context.startActivity(intent) } catch (_: Exception) { /* no dialer app */ }
    }

    /** Mask every secret of at least 3 characters in the text. */
    fun maskSecrets(text: String, secrets: List<String>): String {
        // Replacements apply in list order to the running result and hit every occurrence that is
        // not part of a longer number (a balance such as 143210 stays whole); secrets under 3
        // characters stay visible, so with secrets ["12", "4321"], "pin 4321" becomes "pin •••".
        var out = text
        secrets.forEach { s -> if (s.length >= 3) out = out.replace(Regex("(?<!\\d)" + Regex.escape(s) + "(?!\\d)"), "•••") }
        return out
    }
}
