/*
 * Maps the UI's SIM slot index to a telephony subscription id and lists active SIMs as SimInfo
 * values, read from SubscriptionManager. All lookups go through sims, which yields an empty list
 * on missing permission, an absent service or any exception, so slot lookup and carrier suggestion
 * then return null.
 */
package com.elnotro.syriatelpay.ussd

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

/**
 * Resolves the UI's SIM choice (slot index) to a subscription id, and lists SIMs.
 * Robust: never throws — returns empty/null on any failure or missing permission.
 */
object SimHelper {

    fun hasPhoneStatePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED

    /** Whether CALL_PHONE is granted — required by TelephonyManager.sendUssdRequest(). */
    fun hasCallPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission", "HardwareIds")
    fun sims(context: Context): List<SimInfo> {
        // Without READ_PHONE_STATE the query is skipped, so callers see no SIMs instead of a
        // SecurityException.
        if (!hasPhoneStatePermission(context)) return emptyList()
        return try {
            val sm = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
            // A null list, such as with no active SIM, becomes empty; sorting puts slot 0 first,
            // so slots [1, 0] come back as [0, 1].
            sm.activeSubscriptionInfoList?.map {
                SimInfo(
                    slot = it.simSlotIndex,
                    subscriptionId = it.subscriptionId,
                    carrierName = it.carrierName?.toString().orEmpty(),
                    displayName = it.displayName?.toString().orEmpty(),
                )
            }?.sortedBy { it.slot } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Null when the slot has no active SIM or permission is missing.
     */
    fun subscriptionIdForSlot(context: Context, slot: Int): Int? =
        sims(context).firstOrNull { it.slot == slot }?.subscriptionId

    /** Best-effort guess of the slot whose carrier matches; null if unknown. */
    fun suggestSlot(context: Context, carrier: String): Int? {
        // Any carrier other than exactly "MTN" (case-sensitive) uses the second list; the first
        // SIM in slot order whose carrier or display name contains a needle, ignoring case, wins.
        val needles = if (carrier == "MTN") listOf("mtn", "ام تي ان", "زين", "zain")
        else listOf("syriatel", "سيريتل", "سيرياتيل")
        return sims(context).firstOrNull { sim ->
            needles.any { sim.carrierName.contains(it, ignoreCase = true) || sim.displayName.contains(it, ignoreCase = true) }
        }?.slot
    }
}
