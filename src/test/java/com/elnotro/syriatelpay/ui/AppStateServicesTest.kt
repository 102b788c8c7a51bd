/*
 * Checks AppState's carrier balance inquiry, subscription refresh and trial gate under
 * Robolectric, with CarrierNetwork providing the SIMs and the USSD replies and
 * SubscriptionServerStandIn answering subscription calls. Each test starts from an emptied
 * database, a started server, freshly installed SIMs and both phone permissions granted; tearDown
 * cancels the scope, stops the server and empties the database again. AppState reports these
 * services through callbacks, so the helpers record the callback's values and pump the main looper
 * with idleUntil until they arrive, then return them as plain results.
 */
package com.elnotro.syriatelpay.ui

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.SubState
import com.elnotro.syriatelpay.core.SubStatus
import com.elnotro.syriatelpay.core.UssdStatus
import com.elnotro.syriatelpay.data.Settings
import com.elnotro.syriatelpay.stubs.CarrierNetwork
import com.elnotro.syriatelpay.stubs.SubscriptionServerStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AppState's USSD and subscription services against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AppStateServicesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Dispatchers.Main posts to the main looper, so work AppState launches here only advances
     * while idleUntil or the looper is idled; SupervisorJob keeps one failed child from cancelling
     * the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val server = SubscriptionServerStandIn()

    @Before fun setUp() {
        resetDb(app)
        server.start()
        // The network is reset before the SIMs are installed, so balances and secrets left by an
        // earlier test are gone.
        CarrierNetwork.reset()
        CarrierNetwork.installSims(app)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
    }

    @After fun tearDown() {
        scope.cancel()
        server.stop()
        resetDb(app)
    }

    /**
     * Waits for the seeded counts, 4 profiles and 98 categories, to reach the flows; a change in
     * what the seed inserts leaves this wait unsatisfied.
     */
    private fun seededState(): AppState {
        val s = AppState(app, scope)
        runBlocking { s.seedIfNeeded() }
        idleUntil { s.profiles.value.size == 4 && s.categories.value.size == 98 }
        return s
    }

    /**
     * result stays null until onDone runs, so the wait ends only once the inquiry has answered,
     * and the !! after it cannot meet null.
     */
    private fun balance(s: AppState, carrier: Carrier): Pair<Boolean, Double?> {
        var result: Pair<Boolean, Double?>? = null
        s.balanceInquiry(carrier, onDone = { ok, v -> result = ok to v })
        idleUntil { result != null }
        return result!!
    }

    @Test fun balanceInquiryStoresTheCarriersBalance() {
        val s = seededState()
        s.settings.setSecret("SYRIATEL", "pass", "1234")
        s.settings.setSecret("SYRIATEL", "dist", "5678")
        // Balances are keyed "CARRIER:KIND"; with both secrets set the network answers 27500,
        // which must show up in the callback, in Settings and as a SUCCESS dialog.
        CarrierNetwork.balances["SYRIATEL:UNITS"] = 27500.0
        assertEquals(true to 27500.0, balance(s, Carrier.SYRIATEL))
        assertEquals(27500.0, s.settings.balanceInfo("SYRIATEL", "UNITS").value)
        assertEquals(UssdStatus.SUCCESS, s.ussdDialog?.status)
        assertNull(s.balanceBusyKey)

        // a wrong secret is refused by the network: nothing is stored, the dialog tells the failure
        s.settings.setSecret("SYRIATEL", "pass", "0000")
        // The network balance changes to 1.0 so that the 27500 still stored afterwards proves the
        // failed inquiry wrote nothing.
        CarrierNetwork.balances["SYRIATEL:UNITS"] = 1.0
        assertEquals(false to null, balance(s, Carrier.SYRIATEL))
        assertEquals(27500.0, s.settings.balanceInfo("SYRIATEL", "UNITS").value)
        assertEquals(UssdStatus.FAILED, s.ussdDialog?.status)
    }

    /**
     * err starts as "pending" rather than null, so a null return can only mean the callback ran
     * and reported no error; done is what ends the wait.
     */
    private fun refresh(s: AppState): String? {
        var done = false
        var err: String? = "pending"
        s.refreshSubscription { err = it; done = true }
        idleUntil { done }
        return err
    }

    @Test fun refreshRegistersOnceThenAsksStatusAndMergesCategoriesKeepingBuyPrices() {
        val s = seededState()
        // The 500-unit category gets a local buy price of 450 before the refresh, so the merged
        // set below shows the server's prices for every row but this one, which keeps 450.
        val cat500 = s.categories.value.first { it.carrier == "SYRIATEL" && it.units == 500.0 }
        runBlocking { s.dao.updateCategory(cat500.copy(buyPrice = 450.0)) }

        assertNull(refresh(s))
        // server.devices maps a device code to the phone it registered with: one entry with an
        // empty phone means exactly one register call, made before any phone was set.
        assertEquals(mapOf(s.deviceCode to ""), server.devices.toMap())
        assertTrue(s.subState.registered)
        assertEquals(SubStatus.TRIAL, s.subState.status)
        assertEquals(3, s.settings.subCategoriesVersion)
        val cats = runBlocking { s.dao.categories() }.map { Triple(it.carrier, it.units, it.buyPrice) }.toSet()
        assertEquals(setOf(
            Triple("SYRIATEL", 250.0, 192.0), Triple("SYRIATEL", 500.0, 450.0), Triple("SYRIATEL", 1200.0, 961.0),
            Triple("SYRIATEL", 2500.0, 2019.0), Triple("SYRIATEL", 5000.0, 4038.0),
            Triple("MTN", 1200.0, 1000.0), Triple("MTN", 2400.0, 2000.0), Triple("MTN", 6000.0, 5000.0),
        ), cats)

        // a second refresh only asks the status: a register call would store the phone now set
        s.settings.subPhone = "0933123456"
        // subPhone is set before this refresh, so the devices map still holding "" shows no second
        // register call was made.
        assertNull(refresh(s))
        assertEquals(mapOf(s.deviceCode to ""), server.devices.toMap())
    }

    @Test fun trialGateAllowsTheTrialTransfersThenLocks() {
        // No seeding is needed here: the gate reads only the subscription state.
        val s = AppState(app, scope)
        repeat(5) {
            assertTrue(s.ensureTransferAllowed())
            s.onTransferExecuted()
            // Idling after each onTransferExecuted lets the counted trial land before the next
            // check; five transfers use up the trial.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        assertEquals(5, s.subState.trialUsed)
        assertFalse(s.showSubscriptionLock)
        // The sixth check is refused and raises the lock, and a transfer reported after that does
        // not push trialUsed past 5.
        assertFalse(s.ensureTransferAllowed())
        assertTrue(s.showSubscriptionLock)
        s.onTransferExecuted()
        assertEquals(5, s.subState.trialUsed)
    }

    @Test fun transfersOfAnActiveSubscriptionUseNoTrial() {
        // The ACTIVE state is written to Settings before AppState is built, so it is the state
        // AppState starts with.
        Settings(app).subStateJson = SubState(status = SubStatus.ACTIVE).toJson()
        val s = AppState(app, scope)
        assertTrue(s.ensureTransferAllowed())
        s.onTransferExecuted()
        assertEquals(0, s.subState.trialUsed)
    }
}
