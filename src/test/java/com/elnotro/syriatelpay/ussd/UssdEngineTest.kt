/*
 * Runs UssdEngine.execute with codes rendered from the seeded first-carrier units profile, and
 * checks the status, whether a request went out, and balances. Before each test the carrier
 * network is reset to its default balances and secrets, two SIMs are listed, and phone permissions
 * are granted. The execute helper starts the call unconfined, so it runs up to its suspension; it
 * then idles the main looper, where replies are posted, and asserts that the call finished.
 */
package com.elnotro.syriatelpay.ussd

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elnotro.syriatelpay.core.UssdStatus
import com.elnotro.syriatelpay.core.extractBalance
import com.elnotro.syriatelpay.core.renderTemplate
import com.elnotro.syriatelpay.data.Seeds
import com.elnotro.syriatelpay.stubs.CarrierNetwork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** UssdEngine.execute against the carrier network stand-in, with the codes of the seeded profiles. */
@RunWith(RobolectricTestRunner::class)
class UssdEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The first seeded profile whose carrier and kind match; its templates give the transfer and
     * balance codes.
     */
    private val syriatel = Seeds.profiles().first { it.carrier == "SYRIATEL" && it.kind == "UNITS" }

    @Before fun sims() {
        CarrierNetwork.reset()
        CarrierNetwork.installSims(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
    }

    private fun execute(code: String, slot: Int = 0): UssdOutcome {
        // Unconfined runs execute on this thread until it suspends waiting for the reply.
        val result = CoroutineScope(Dispatchers.Unconfined).async { UssdEngine.execute(app, code, slot) }
        shadowOf(Looper.getMainLooper()).idle()
        // If the reply never reached the looper, the test fails here instead of blocking in await.
        assertTrue("no reply on the main looper", result.isCompleted)
        return runBlocking { result.await() }
    }

    /**
     * Renders a transfer of 500 to one number; only the secret varies, and "5678" is the
     * distributor code that reset() sets.
     */
    private fun transfer(pass: String) = renderTemplate(syriatel.transferTemplate, pass, "5678", "", "0933123456", 500.0)

    @Test fun transferSucceedsAndTheBalanceInquiryReadsTheLowerBalance() {
        val sent = execute(transfer("1234"))
        assertEquals(UssdStatus.SUCCESS, sent.status)
        assertTrue(sent.attempted)
        val balance = execute(renderTemplate(syriatel.balanceTemplate, "1234", "5678", "", "", 0.0))
        // Worked numbers: 50000 − 500 = 49500 is read back from the balance reply.
        assertEquals(49500.0, extractBalance(balance.message)!!, 0.0)
    }

    @Test fun wrongSecretFailsAndKeepsTheBalance() {
        // "9999" is not the secret "1234", so the network replies with its wrong-secret message
        // and moves nothing.
        assertEquals(UssdStatus.FAILED, execute(transfer("9999")).status)
        assertEquals(50000.0, CarrierNetwork.balances.getValue("SYRIATEL:UNITS"), 0.0)
    }

    @Test fun codeTheNetworkRejectsIsAFailedAttempt() {
        // Slot 1 is the second SIM; the code matches none of its patterns, so the request is sent
        // but reported failed.
        val out = execute("*999#", slot = 1)
        assertEquals(UssdStatus.FAILED, out.status)
        assertTrue(out.attempted)
    }

    @Test fun aSlotWithoutASimSendsNothingWhenTwoSimsAreListed() {
        // Only slots 0 and 1 hold SIMs, so nothing is sent on slot 2.
        val out = execute(transfer("1234"), slot = 2)
        assertEquals(UssdStatus.FAILED, out.status)
        assertFalse(out.attempted)
    }

    @Test fun maskingHidesTheSecretButNotALongerNumber() {
        // The exact secret is replaced, while 143210, which contains the same digits, stays whole.
        assertEquals("الرمز ••• رصيدك الحالي 143210 وحدة.", UssdEngine.maskSecrets("الرمز 4321 رصيدك الحالي 143210 وحدة.", listOf("4321")))
    }

    @Test fun withoutCallPermissionNothingIsSent() {
        // With CALL_PHONE denied, the engine sends nothing and the balance stays 50000.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        val out = execute(transfer("1234"))
        assertEquals(UssdStatus.FAILED, out.status)
        assertFalse(out.attempted)
        assertEquals(50000.0, CarrierNetwork.balances.getValue("SYRIATEL:UNITS"), 0.0)
    }
}
