/*
 * Drives MainActivity under Robolectric. AppHarness is chained outside the compose rule, so the
 * database, SIMs, permissions and secrets are ready before the activity launches. AppStartTest
 * waits for the shell, clicks each bottom tab, checks the title its screen shows, and ends on
 * settings. StartupErrorTest plants a preference of the wrong type so that building AppState
 * fails, then removes it before pressing retry, so the second start succeeds.
 */
package com.elnotro.syriatelpay

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity → splash → the shell on the Pay tab; every tab opens. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * As the outer rule, AppHarness runs its before() ahead of the activity launch and its after()
     * once the activity is gone.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppHarness()).around(compose)

    @Test fun startsOnThePayTabAndOpensEveryTab() {
        compose.waitForShell()
        compose.onNodeWithText("تنفيذ التحويل").assertIsDisplayed()
        listOf("الرئيسية" to "ملخص اليوم", "الفئات" to "إدارة الفئات", "السجل" to "سجل العمليات",
            "العملاء" to "الزبائن", "تحويل" to "تنفيذ التحويل").forEach { (tab, title) ->
            compose.onNodeWithText(tab).performClick()
            compose.onNodeWithText(title).assertIsDisplayed()
        }
        // the top bar's settings button, then the settings screen's own title under it
        compose.onAllNodesWithText("الإعدادات").onFirst().performClick()
        // Two matches mean the settings screen opened: the top bar's button and the screen's title
        // carry the same text.
        compose.onAllNodesWithText("الإعدادات").assertCountEquals(2)
        compose.onNodeWithText("التفضيلات").assertIsDisplayed()
    }
}

/** AppState cannot be built (a setting of the wrong type): the error screen, whose retry starts again. */
@RunWith(RobolectricTestRunner::class)
class StartupErrorTest {
    private val prefs get() = ApplicationProvider.getApplicationContext<Application>()
        .getSharedPreferences("hawwelha_settings", Context.MODE_PRIVATE)
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The block runs inside AppHarness.before(), so the String is stored under "darkMode" before
     * MainActivity builds AppState.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppHarness {
        prefs.edit().putString("darkMode", "yes").commit()
    }).around(compose)

    @Test fun retryRecreatesTheActivity() {
        compose.onNodeWithText("تعذّر تشغيل التطبيق").assertExists()
        // The key is removed before retry, so the recreated activity builds AppState without the
        // bad value.
        prefs.edit().remove("darkMode").commit()
        compose.onNodeWithText("إعادة المحاولة").performClick()
        compose.waitForShell()
        compose.onNodeWithText("تنفيذ التحويل").assertIsDisplayed()
    }
}
