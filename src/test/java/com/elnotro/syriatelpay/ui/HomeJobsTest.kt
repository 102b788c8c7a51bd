/*
 * Drives the Home tab of a running MainActivity under Robolectric and checks what it renders. Each
 * test waits for the app shell, may insert operations straight into the Room dao, taps the Home
 * tab and then reads text or acts through the UI. Database writes reach the screen asynchronously,
 * so checks poll with runUntil through waitText rather than asserting at once. The harness runs
 * outside the Compose rule, so its setup, including a 1:1 purchase cost, is in place before the
 * activity starts.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.elnotro.syriatelpay.AppHarness
import com.elnotro.syriatelpay.MainActivity
import com.elnotro.syriatelpay.core.fmt
import com.elnotro.syriatelpay.data.AppDb
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.Settings
import com.elnotro.syriatelpay.runUntil
import com.elnotro.syriatelpay.waitForShell
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Home tab's jobs, run in the app: MainActivity with the carrier and server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    /**
     * A purchase cost of 1000 per 1000 units makes cost equal units, so today's net in statCards
     * is 1100 + 2150 − (1000 + 2000) = 250.
     */
    private val harness = AppHarness { setPurchaseCost("SYRIATEL", 1000.0, 1000.0) }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * outerRule(harness).around(compose) sets the harness up before the activity launches and
     * tears it down after the activity closes; in the other order the app would start without the
     * harness in place.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * Captured once per test instance; openHomeWithOps matches today's rows with ts == now
     * exactly, so each fixture must reuse this value.
     */
    private val now = System.currentTimeMillis()
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L

    /**
     * Shared by the default list and by the recent-operations test, which stores it alone.
     */
    private val samer = OperationEntity(ts = now, name = "سامر", phone = "0933111222", units = 1000.0, price = 1100.0, debt = true)

    /** Stores [ops] and opens Home; by default today a debt of 1100, a paid 2150 and a failed 500, 40 days ago a debt of 300. */
    private fun openHomeWithOps(ops: List<OperationEntity> = listOf(samer,
        OperationEntity(ts = now, name = "رامي", phone = "0944111222", units = 2000.0, price = 2150.0),
        OperationEntity(ts = now, name = "فادي", phone = "0955111222", units = 500.0, price = 500.0, failed = true),
        OperationEntity(ts = now - 40 * day, name = "قديم", phone = "0966111222", units = 300.0, price = 300.0, debt = true))) {
        compose.waitForShell()
        // Rows are written after the shell is up; the Home screen learns of them only through the
        // database, hence the wait below.
        runBlocking { ops.forEach { dao.insertOperation(it) } }
        compose.onNodeWithText("الرئيسية").performClick()
        // Worked example with the defaults: rows dated now and not failed are 1100 and 2150, so
        // fmt gives "3,250"; the failed 500 and the row from 40 days ago are filtered out. A
        // substring match is used because the header holds more text around the figure.
        waitText(fmt(ops.filter { it.ts == now && !it.failed }.sumOf { it.price }), substring = true)   // today's total in the summary header
    }

    /**
     * A getter, so each use asks AppDb for the harness app's database again instead of holding a
     * dao.
     */
    private val dao get() = AppDb.get(harness.app).dao()
    /**
     * Adds a dialog ancestor to the matcher, so a label such as Save or Delete that also appears
     * on the screen behind resolves only to the dialog's node.
     */
    private fun inDialog(m: SemanticsMatcher) = compose.onNode(m and hasAnyAncestor(isDialog()))

    /**
     * Polls until at least one node carries the text; fetchSemanticsNodes does not fail on zero
     * matches, unlike an assertion.
     */
    private fun waitText(t: String, substring: Boolean = false) =
        compose.runUntil { compose.onAllNodesWithText(t, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Expects exactly one node with a scroll-to-index action (the lazy list) and scrolls it until
     * a node containing the text is composed.
     */
    private fun scrollTo(t: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(t, substring = true))

    @Test fun todayAndMonthSummaries() {
        openHomeWithOps()
        compose.onNodeWithText("ملخص اليوم", substring = true).performClick()
        compose.onNodeWithText("المقبوض (1)").assertIsDisplayed()
        compose.onNodeWithText("الفاشلة (1)").assertIsDisplayed()
        compose.onNodeWithText("3,250", substring = true).assertIsDisplayed()
        scrollTo("ملخص الشهر")
        // Of the four defaults, only the two non-failed rows dated now give the count of 2; the
        // row from 40 days ago lies outside any month that contains today.
        compose.onNodeWithText("ملخص الشهر (2 عملية)", substring = true).assertIsDisplayed()
    }

    @Test fun statCards() {
        openHomeWithOps()
        scrollTo("معاملات اليوم")
        compose.onNodeWithText("1,400").assertIsDisplayed()           // all unpaid debts
        compose.onNodeWithText("250 ل.س قديمة").assertIsDisplayed()    // today's net at cost 1:1
        compose.onNodeWithText("1 فاشلة").assertIsDisplayed()
        compose.onNodeWithText("3").assertIsDisplayed()                // today's operations
        // an MTN sale has no purchase cost and no cost of its own: today's profit is unknown, not 0
        runBlocking { dao.insertOperation(OperationEntity(ts = now, carrier = "MTN", name = "مازن", phone = "0944999888", units = 100.0, price = 120.0)) }
        // Waiting for the count to reach 4 makes sure the new row reached the screen before the
        // dash is checked.
        waitText("4")
        compose.onNodeWithText("—").assertIsDisplayed()
    }

    @Test fun quickActions() {
        compose.waitForShell()
        compose.onNodeWithText("الرئيسية").performClick()
        compose.onNodeWithText("معاملة جديدة").performClick()
        compose.onNodeWithText("تنفيذ التحويل").assertIsDisplayed()
        compose.onNodeWithText("الرئيسية").performClick()
        compose.onNodeWithText("عميل جديد").performClick()
        compose.onNodeWithText("الزبائن").assertIsDisplayed()
        compose.onNodeWithText("الرئيسية").performClick()
        compose.onNodeWithText("الرصيد").performClick()
        compose.onNodeWithText("سيرياتل").performClick()
        // The 50,000 units reply is CarrierNetwork's default balance, answered to the balance
        // inquiry.
        waitText("كشف الرصيد: 50,000 وحدة")
    }

    @Test fun recentOperationsOpenNoteEditDelete() {
        openHomeWithOps(listOf(samer))
        scrollTo("عرض")
        compose.onNodeWithText("عرض").performClick()
        // The view dialog must be closed first, or the next taps would land on the dialog instead
        // of the row's strip.
        inDialog(hasText("إغلاق")).performClick()
        compose.onNodeWithText("ملاحظة").performClick()
        // The note dialog has one text field, so hasSetTextAction inside the dialog picks it
        // without a label.
        inDialog(hasSetTextAction()).performTextInput("زبون دائم")
        inDialog(hasText("حفظ")).performClick()
        waitText("زبون دائم")
        compose.onNodeWithText("تعديل").performClick()
        // The field is found by its label text, "the name", and its whole content is replaced.
        inDialog(hasText("الاسم")).performTextReplacement("سامر علي")
        inDialog(hasText("حفظ")).performClick()
        waitText("سامر علي")
        compose.onNodeWithText("حذف").performScrollTo().performClick()   // the strip scrolls sideways
        // The confirmation dialog repeats the word Delete; inDialog picks its button, not the
        // strip's.
        inDialog(hasText("حذف")).performClick()
        waitText("لا توجد عمليات", substring = true)
        // Checks the database as well as the empty-state message, so a row hidden only on screen
        // would still fail the test.
        assertEquals(emptyList<OperationEntity>(), runBlocking { dao.operations() })
    }

    @Test fun balanceTilesEditAndRefresh() {
        compose.waitForShell()
        compose.onNodeWithText("الرئيسية").performClick()
        scrollTo("أرصدة خطوطك")
        compose.onNodeWithText("🟡 MTN • مسبق الدفع", substring = true).performClick()
        compose.onNodeWithText("الرصيد الحالي (وحدة)").performTextInput("1234")
        compose.onNodeWithText("حفظ").performClick()
        waitText("1,234")
        // The edited tile value must be saved in Settings under the carrier and kind keys, not
        // only drawn.
        assertEquals(1234.0, Settings(harness.app).balanceInfo("MTN", "UNITS").value)
        compose.onAllNodesWithText("تحديث").onFirst().performClick()   // Syriatel prepaid, by USSD
        waitText("كشف الرصيد: 50,000 وحدة")
        // Refresh parses the USSD reply and stores 50000 for the first carrier's units line.
        assertEquals(50000.0, Settings(harness.app).balanceInfo("SYRIATEL", "UNITS").value)
    }

    @Test fun analysisShowsProfitByCategory() {
        compose.waitForShell()
        runBlocking {
            // Two sales of the seeded 1200-unit category, whose buy price is 961 each.
            repeat(2) { dao.insertOperation(OperationEntity(ts = now, name = "زبون", phone = "0933111222", units = 1200.0, price = 1200.0)) }
        }
        compose.onNodeWithText("الرئيسية").performClick()
        // Home shows 2 × 1200 = 2400 once both inserted sales are loaded.
        waitText("2,400", substring = true)
        scrollTo("عرض التحليل الكامل")
        compose.onNodeWithText("عرض التحليل الكامل").performClick()
        scrollTo("صافي الربح:")
        compose.onNodeWithText("🔴 فئة 1,200 × 2").assertIsDisplayed()
        compose.onNodeWithText("كلفة 1,922").assertIsDisplayed()
        // Worked numbers: the cost is 2 × 961 = 1922, and the net profit is 2400 − 1922 = 478.
        compose.onNodeWithText("صافي الربح: 478").assertIsDisplayed()
    }
}
