package com.elnotro.syriatelpay

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.elnotro.syriatelpay.data.Settings
import com.elnotro.syriatelpay.stubs.CarrierNetwork
import com.elnotro.syriatelpay.stubs.SubscriptionServerStandIn
import com.elnotro.syriatelpay.ui.resetDb
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The shared harness for tests that start MainActivity. Chain it outside the compose rule, so
 * that it runs before the activity starts:
 *
 *     private val harness = AppHarness()
 *     private val compose = createAndroidComposeRule<MainActivity>()
 *     @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)
 *     @Test fun x() { compose.waitForShell(); compose.onNodeWithText("…").performClick() }
 *
 * Before: a fresh database (the AppDb singleton closed and forgotten), the carrier stand-in reset
 * with its two SIMs (Syriatel slot 0, MTN slot 1), CALL_PHONE and READ_PHONE_STATE granted, the
 * USSD secrets the carrier stand-in accepts stored in Settings, the subscription server stand-in
 * running. [settings] runs on the fresh Settings after that, before the activity starts.
 * After: the server stopped, the database forgotten again.
 */
class AppHarness(private val settings: Settings.() -> Unit = {}) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val server = SubscriptionServerStandIn()

    override fun before() {
        resetDb(app)
        CarrierNetwork.reset()
        CarrierNetwork.installSims(app)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        Settings(app).apply {
            setSecret("SYRIATEL", "pass", CarrierNetwork.pass.getValue("SYRIATEL"))
            setSecret("SYRIATEL", "dist", CarrierNetwork.dist.getValue("SYRIATEL"))
            setSecret("MTN", "pass", CarrierNetwork.pass.getValue("MTN"))
            settings()
        }
        server.start()
    }

    override fun after() {
        server.stop()
        resetDb(app)
    }
}

/** The splash's line; it is on screen until launch setup is done. */
const val SPLASH_TEXT = "جاري تجهيز التطبيق…"

/**
 * Runs the app's clocks (the main looper's and the compose clock, both paused under Robolectric)
 * until [done] holds, 100 ms at a time; fails after [timeoutMs] of real time.
 */
fun AndroidComposeTestRule<*, *>.runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        mainClock.advanceTimeBy(100)
        Thread.sleep(2) // lets the IO threads (Room, the subscription stand-in) get on
    }
    waitForIdle()
}

/** Waits until the splash is gone (launch setup done): then the shell, or the app lock, shows. */
fun AndroidComposeTestRule<*, *>.waitForShell() =
    runUntil { onAllNodesWithText(SPLASH_TEXT).fetchSemanticsNodes().isEmpty() }
