/*
 * Holds the customer and operation state flows and runs the guided transfer.
 * executeAssistantTransfer goes through a chain of checks, each of which reports a message through
 * onDone and returns, before it launches the transfer on the supplied scope. The export helpers
 * take the current flow values, map them into import-format records and serialize them into a file
 * name and JSON text pair. The assistantTransferBusy flag is shared between the entry checks and
 * the launched coroutine, which clears it when the transfer ends.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.ImportedCustomer
import com.elnotro.syriatelpay.core.ImportedLog
import com.elnotro.syriatelpay.core.carrierForPrefix
import com.elnotro.syriatelpay.core.customersToJson
import com.elnotro.syriatelpay.core.isValidSyrianPhone
import com.elnotro.syriatelpay.core.logsToJson
import com.elnotro.syriatelpay.core.normalizeSyrianPhone
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * customers and operations are only read through .value, so each export reflects whatever lists
 * the flows hold at the moment of the call.
 */
class AppState(
    private val scope: CoroutineScope,
    val customers: StateFlow<List<CustomerEntity>>,
    val operations: StateFlow<List<OperationEntity>>
) {
    // guards against starting a second assistant transfer while one is running
    private var assistantTransferBusy = false

    /**
     * Checks run in a fixed order: busy flag, allowance, phone and carrier, amount, profile
     * template, secrets, plan, then call permission. Every failing check calls onDone once and
     * returns without changing any state. Only the path that passes every check launches a
     * coroutine, and there onDone receives the text returned by runAssistantTransferPlan.
     */
    fun executeAssistantTransfer(
        phone: String,
        name: String,
        amountOld: Double,
        kind: String,
        mode: String,
        onDone: (String) -> Unit
    ) {
        // This check comes first, so a second request made while a transfer is running is rejected
        // before any other validation runs.
        if (assistantTransferBusy) {
            onDone("\u23f3 \u0641\u064a \u062a\u062d\u0648\u064a\u0644 \u0639\u0645 \u064a\u062a\u0646\u0641\u0630 \u0647\u0644\u0642\u060c \u0627\u0633\u062a\u0646\u0649 \u064a\u062e\u0644\u0635 \u0623\u0648\u0644\u0627\u064b.")
            return
        }
        if (!ensureTransferAllowed()) {
            onDone("\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u062a\u062d\u0648\u064a\u0644\u0627\u062a \u0627\u0644\u062a\u062c\u0631\u064a\u0628\u064a\u0629 \u0623\u0648 \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643 \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a. \u0641\u0639\u0651\u0644 \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643 \u0645\u0646 \u0642\u0633\u0645 \u00ab\u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643\u00bb \u0628\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a\u060c \u0648\u0631\u0645\u0632 \u062c\u0647\u0627\u0632\u0643: "
                    + deviceCode)
            return
        }
        // The carrier comes from the normalized number, so differently formatted inputs for the
        // same number resolve the same way. A null carrier is rejected exactly like an invalid
        // number.
        val normalized = normalizeSyrianPhone(phone)
        val carrier = carrierForPrefix(normalized)
        if (!isValidSyrianPhone(normalized) || carrier == null) {
            onDone("\u0627\u0644\u0631\u0642\u0645 " + phone
                    + " \u063a\u064a\u0631 \u0635\u062d\u064a\u062d \u0623\u0648 \u0644\u0645 \u064a\u062a\u0645 \u0627\u0644\u062a\u0639\u0631\u0641 \u0639\u0644\u0649 \u0627\u0644\u0634\u0631\u0643\u0629 \u0645\u0646 \u0628\u0627\u062f\u0626\u062a\u0647 \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a.")
            return
        }
        // Zero and negative amounts are rejected here, before any profile or secret lookup.
        if (amountOld <= 0.0) {
            onDone("\u0645\u0627 \u062d\u062f\u062f\u062a \u0645\u0628\u0644\u063a \u0627\u0644\u062a\u062d\u0648\u064a\u0644 \u2014 \u0642\u0644\u064a \u0645\u062a\u0644: \u062d\u0648\u0651\u0644 \u0662\u0660 \u062c\u062f\u064a\u062f\u0629 \u0644\u0641\u0644\u0627\u0646.")
            return
        }
        // The profile is always requested with "RETAIL" whatever the mode, and a blank transfer
        // template counts the same as having no profile.
        val profile = profileFor(carrier, kind, "RETAIL")
        if (profile == null || profile.transferTemplate.isBlank()) {
            onDone("\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u0644\u0641 \u062a\u062d\u0648\u064a\u0644 \u0644\u0647\u0630\u0647 \u0627\u0644\u062e\u062f\u0645\u0629 \u0628\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a.")
            return
        }
        // A secret is only required when the template contains its placeholder. For example, a
        // template that contains only {dist} needs a non-blank dist and ignores both passwords.
        val (pass, dist, cashPass) = secretsFor(carrier)
        val needsPass = profile.transferTemplate.contains("{pass}")
        val needsCashPass = profile.transferTemplate.contains("{cashpass}")
        val needsDist = profile.transferTemplate.contains("{dist}")
        // {cashpass} may fall back to the regular password, so only both blank is an error
        if (needsPass && pass.isBlank() || needsCashPass && cashPass.isBlank() && pass.isBlank()) {
            // The carrier label in this message is "MTN" only for Carrier.MTN; every other carrier
            // gets the second label.
            onDone("\u0623\u062f\u062e\u0644 \u0643\u0644\u0645\u0629 \u0633\u0631 "
                    + (if (carrier == Carrier.MTN) "MTN" else "\u0633\u064a\u0631\u064a\u062a\u0644")
                    + " \u0645\u0646 \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0623\u0648\u0644\u0627\u064b \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a.")
            return
        }
        if (needsDist && dist.isBlank()) {
            onDone("\u0623\u062f\u062e\u0644 \u0631\u0645\u0632 \u0627\u0644\u0645\u0648\u0632\u0639 \u0645\u0646 \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0623\u0648\u0644\u0627\u064b \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a.")
            return
        }
        // A null plan stops the transfer. With mode "FULL" the message shows the amount through
        // unitsText; with any other mode it shows it through moneyPlain.
        val plan = assistantTransferPlan(carrier, kind, amountOld, mode)
        if (plan == null) {
            onDone(
                if (mode == "FULL")
                    "\u0645\u0627 \u0642\u062f\u0631\u062a \u0643\u0648\u0651\u0646 \u0631\u0635\u064a\u062f " +
                        unitsText(amountOld) +
                        " \u0643\u0627\u0645\u0644\u0629 \u0645\u0646 \u0627\u0644\u0641\u0626\u0627\u062a \u0627\u0644\u0645\u062a\u0627\u062d\u0629 \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a."
                else
                    "\u0645\u0627 \u0642\u062f\u0631\u062a \u0643\u0648\u0651\u0646 \u0641\u0626\u0627\u062a \u0628\u0633\u0639\u0631 " +
                        moneyPlain(amountOld, true) +
                        " \u2014 \u0645\u0627 \u0646\u0641\u0630\u062a \u0634\u064a."
            )
            return
        }
        // once the permission is granted, the whole transfer is retried from the start
        if (!ensureCallPermissions { executeAssistantTransfer(phone, name, amountOld, kind, mode, onDone) }) {
            // If the retry lambda is run later, that run calls onDone again, so the caller can
            // receive this message followed by the transfer result.
            onDone("\u0637\u0644\u0628\u062a \u0625\u0630\u0646 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0645\u0646 \u0627\u0644\u0646\u0638\u0627\u0645 \u2014 \u0627\u0636\u063a\u0637 \u00ab\u0633\u0645\u0627\u062d\u00bb \u0648\u0628\u064a\u0646\u0641\u0630 \u0627\u0644\u062a\u062d\u0648\u064a\u0644 \u0641\u0648\u0631\u0627\u064b.")
            return
        }
        // Both flags are set only after every check has passed, so the early returns above can
        // never leave them stuck as true.
        assistantTransferBusy = true
        busy = true
        scope.launch {
            try {
                onDone(runAssistantTransferPlan(plan, profile, normalized, carrier, kind, name, mode, amountOld))
            } finally {
                assistantTransferBusy = false
                busy = false
            }
        }
    }

    /**
     * The default ts is the current time. The output is day/month/four-digit year, and Locale.US
     * keeps Western digits whatever the device locale.
     */
    fun dateStr(ts: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(ts))

    /**
     * Uses a 24-hour clock with seconds and the same fixed locale as dateStr.
     */
    fun timeStr(ts: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ts))

    /**
     * Fields are passed to ImportedLog by position, so reordering either the entity fields or the
     * constructor parameters would silently mix up values of the same type.
     */
    fun opsAsImported(): List<ImportedLog> =
        operations.value.map {
            ImportedLog(
                it.phone, it.name, it.units, it.price, it.debt, it.note, it.dateStr, it.timeStr,
                it.failed, it.targetP, it.targetU, it.itemsJson, it.ts
            )
        }

    // suppliers are not exported as customers
    fun customersAsImported(): List<ImportedCustomer> =
        customers.value.filter { !it.isSupplier }.map { ImportedCustomer(it.name, it.tel, it.note) }

    /**
     * The first element is the file name and the second is the JSON text. Any kind other than
     * "logs" or "customers", including an unknown one, produces the full backup.
     */
    fun exportText(kind: String): Pair<String, String> =
        when (kind) {
            "logs" -> "\u0633\u062c\u0644_\u0627\u0644\u0639\u0645\u0644\u064a\u0627\u062a.json" to logsToJson(opsAsImported())
            "customers" -> "\u0642\u0627\u0626\u0645\u0629_\u0627\u0644\u0632\u0628\u0627\u0626\u0646.json" to customersToJson(customersAsImported())
            else -> "\u0646\u0633\u062e\u0629_\u0627\u062d\u062a\u064a\u0627\u0637\u064a\u0629_\u0643\u0627\u0645\u0644\u0629.json" to nativeBackupJson()
        }
}
