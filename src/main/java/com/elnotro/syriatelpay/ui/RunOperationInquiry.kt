/*
 * Builds the operation-inquiry USSD code, runs it through the shared state, and passes one
 * labelled reply to onDone. A failure is turned into an error text, also sent to onDone. The
 * finally block then always clears balanceBusyKey.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.operationInquiryCode
import com.elnotro.syriatelpay.ussd.UssdOutcome
import kotlinx.coroutines.CancellationException

/* ── Operation inquiry ── */

internal suspend fun runOperationInquiry(
    carrier: Carrier,
    dist: String,
    pass: String,
    opNumber: Int,
    state: AppState,
    onDone: (String) -> Unit,
) {
    try {
        try {
            val code = operationInquiryCode(carrier, dist, pass, opNumber)
            val outcome: UssdOutcome = state.executeUssd(code, carrier)
            val carrierLabel = if (carrier == Carrier.MTN) "MTN" else "سيرياتل"
            // Only Syriatel with a positive opNumber gets the per-operation header; MTN, or
            // opNumber zero, gets the latest-transfers header.
            val header = when {
                opNumber > 0 && carrier == Carrier.SYRIATEL ->
                    "استعلام تحويلة رقم $opNumber ($carrierLabel):"
                else -> "آخر التحويلات ($carrierLabel):"
            }
            // A blank reply is replaced by a fixed failure text, so the body is never empty.
            val body = outcome.message.ifBlank { "تعذّر تنفيذ الاستعلام." }
            // MTN has no lookup by operation number; its result is the latest transfers
            val note = if (opNumber > 0 && carrier == Carrier.MTN)
                "\n(MTN ما عندها استعلام برقم عملية، هاد آخر التحويلات.)" else ""
            onDone("$header\n$body$note")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            onDone("تعذّر الاستعلام: ${e.message ?: "خطأ غير معروف"}")
        }
    } finally {
        // Runs after success, a caught failure or cancellation, so the busy marker is always
        // released.
        state.balanceBusyKey = null
    }
}
