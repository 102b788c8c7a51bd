/*
 * Checks how a server status JSON becomes a SubState and how transferGate decides from that state
 * plus a grace period in days, here 7. It also checks countExecutedTransfer, which counts a
 * finished transfer against the trial, and remainingTrial. All times are measured against a fixed
 * now in milliseconds.
 */
package com.elnotro.syriatelpay.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Server status → SubState, the transfer gate and trial counting. */
class SubscriptionGateTest {
    private val day = 24L * 60 * 60 * 1000
    private val now = 1_700_000_000_000L

    @Test fun parseSubStatus() {
        // "Paid" maps to ACTIVE. The expiry in seconds becomes milliseconds (× 1000), the trial
        // defaults to 0 of 5, and the check time is now.
        val s = parseSubStatus(JSONObject("""{"status":"Paid","expiry":1700000000,"planName":"شهري"}"""), now)!!
        assertEquals(SubState(SubStatus.ACTIVE, 0, 5, 1_700_000_000_000L, "شهري", now, registered = true), s)
        // The local count 3 is reported over the server's 2, and a trial limit of 0 is replaced by
        // the fallback 4.
        val t = parseSubStatus(JSONObject("""{"status":"trial","trialUsed":2,"trialLimit":0}"""), now, localTrialUsed = 3, fallbackTrialLimit = 4)!!
        assertEquals(3 to 4, t.trialUsed to t.trialLimit)
        // An unrecognized status still parses, as UNKNOWN, while a reply without a status gives
        // null.
        assertEquals(SubStatus.UNKNOWN, parseSubStatus(JSONObject("""{"status":"what"}"""), now)!!.status)
        assertNull(parseSubStatus(JSONObject("""{"ok":false}"""), now))
    }

    @Test fun transferGate() {
        // Every case uses a 7-day grace period.
        fun gate(s: SubState) = transferGate(s, 7, now).let { it.allowed to it.reason }
        assertEquals(false to GateReason.DISABLED, gate(SubState(SubStatus.DISABLED)))
        assertEquals(true to GateReason.ACTIVE, gate(SubState(SubStatus.ACTIVE)))
        assertEquals(true to GateReason.ACTIVE, gate(SubState(SubStatus.ACTIVE, expiresAtMs = now + day)))
        // An expiry 3 days ago is inside the 7-day grace, so the transfer is allowed as
        // ACTIVE_GRACE. At 8 days past it is refused as EXPIRED.
        assertEquals(true to GateReason.ACTIVE_GRACE, gate(SubState(SubStatus.ACTIVE, expiresAtMs = now - 3 * day)))
        assertEquals(false to GateReason.EXPIRED, gate(SubState(SubStatus.ACTIVE, expiresAtMs = now - 8 * day)))
        assertEquals(false to GateReason.EXPIRED, gate(SubState(SubStatus.EXPIRED)))
        // UNKNOWN is gated like a trial: 4 used of 5 is allowed, and 5 of 5 is exhausted.
        assertEquals(true to GateReason.TRIAL, gate(SubState(SubStatus.UNKNOWN, trialUsed = 4, trialLimit = 5)))
        assertEquals(false to GateReason.TRIAL_EXHAUSTED, gate(SubState(SubStatus.TRIAL, trialUsed = 5, trialLimit = 5)))
    }

    @Test fun onlyTrialTransfersAreCounted() {
        // A trial transfer raises trialUsed from 1 to 2.
        assertEquals(2, countExecutedTransfer(SubState(SubStatus.TRIAL, trialUsed = 1), 7, now).trialUsed)
        val active = SubState(SubStatus.ACTIVE, trialUsed = 1)
        // Outside a running trial the very same instance is returned, not a copy.
        assertSame(active, countExecutedTransfer(active, 7, now))
        val exhausted = SubState(SubStatus.TRIAL, trialUsed = 5, trialLimit = 5)
        assertSame(exhausted, countExecutedTransfer(exhausted, 7, now))
        // The remaining count clamps at zero when the used count exceeds the limit.
        assertTrue(remainingTrial(SubState(trialUsed = 7, trialLimit = 5)) == 0)
    }
}
