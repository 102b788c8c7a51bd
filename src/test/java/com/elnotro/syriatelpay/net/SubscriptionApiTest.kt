/*
 * Runs SubscriptionApi against SubscriptionServerStandIn on loopback, started before and stopped
 * after each test. It checks the config and category-version replies, the register-then-status
 * sequence for one device id, and a refused activation with its mapped Arabic message. It also
 * checks that an unreachable base URL comes back as a network error. Successful replies are cast
 * to Result.Ok and handed to the core parsers.
 */
package com.elnotro.syriatelpay.net

import com.elnotro.syriatelpay.core.ServerCategory
import com.elnotro.syriatelpay.core.SubStatus
import com.elnotro.syriatelpay.core.parseServerCategories
import com.elnotro.syriatelpay.core.parseServerConfig
import com.elnotro.syriatelpay.core.parseSubStatus
import com.elnotro.syriatelpay.core.subscriptionErrorAr
import com.elnotro.syriatelpay.net.SubscriptionApi.Result
import com.elnotro.syriatelpay.stubs.SubscriptionServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

/** SubscriptionApi against the subscription server stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionApiTest {
    private val server = SubscriptionServerStandIn()
    private val device = "HW-TEST-0001"

    @Before fun start() { server.start() }
    @After fun stop() { server.stop() }

    /**
     * The cast throws if the call returned Err, which fails the test at that call.
     */
    private fun ok(r: Result) = (r as Result.Ok).json

    @Test fun configAndCategoriesSinceAVersion() {
        val config = parseServerConfig(ok(SubscriptionApi.config()))!!
        assertEquals(5, config.trialLimit)
        assertEquals(3, config.categoriesVersion)
        // Asking for categories since version 2 returns version 3 with the one newer category.
        val newer = parseServerCategories(ok(SubscriptionApi.categories(2)))!!
        assertEquals(3, newer.version)
        assertEquals(listOf(ServerCategory("SYRIATEL", "UNITS", 5000.0, 5000.0)), newer.categories)
    }

    @Test fun deviceIsKnownOnceRegisteredAndStaysOnTrial() {
        // Before registering, status is a server-side error, not a network one, with the code
        // not_registered.
        val unknown = SubscriptionApi.status(device) as Result.Err
        assertFalse(unknown.network)
        assertEquals("not_registered", unknown.errorCode)
        // Registering with a phone makes the same device known, with status TRIAL.
        ok(SubscriptionApi.register(device, "0933123456"))
        assertEquals(SubStatus.TRIAL, parseSubStatus(ok(SubscriptionApi.status(device)), 0L)!!.status)
    }

    @Test fun activationIsRefusedWithAMappedError() {
        // The refused code comes back with its error code, and messageAr equals
        // subscriptionErrorAr's mapping for that code.
        val err = SubscriptionApi.activate(device, "0933123456", "ABCD1234") as Result.Err
        assertFalse(err.network)
        assertEquals("invalid_code", err.errorCode)
        assertEquals(subscriptionErrorAr("invalid_code", null), err.messageAr)
    }

    @Test fun unreachableServerIsANetworkError() {
        // Port 0 picks a free loopback port, and use closes the socket, so nothing listens there.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The system property points SubscriptionApi at the closed port.
        System.setProperty("subscription.baseUrl", "http://127.0.0.1:$closed")
        // A refused connection is reported with network set to true.
        assertTrue((SubscriptionApi.config() as Result.Err).network)
    }
}
