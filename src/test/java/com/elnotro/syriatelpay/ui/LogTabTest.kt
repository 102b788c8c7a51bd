/*
 * Runs the log tab of MainActivity on a tall, narrow screen, so the fixture rows are composed
 * together without scrolling. Four fixtures differ in debt, carrier, status, note and date;
 * openLog inserts a chosen set through the dao, opens the tab and waits until every name is shown.
 * names() reports which fixtures are visible in a fixed order, so filter and search checks compare
 * visible subsets. The other tests act through rows, dialogs and menus, then check the database
 * rows, payments, shared files or started intents.
 */
package com.elnotro.syriatelpay.ui

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.elnotro.syriatelpay.AppHarness
import com.elnotro.syriatelpay.MainActivity
import com.elnotro.syriatelpay.appState
import com.elnotro.syriatelpay.core.CurrencyScale
import com.elnotro.syriatelpay.data.AppDb
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import com.elnotro.syriatelpay.runUntil
import com.elnotro.syriatelpay.waitForShell
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The log tab's jobs, each run by use through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class LogTabTest {
    private val harness = AppHarness()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The harness wraps the Compose rule: it is set up before the activity launches and torn down
     * after it closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)
    private val dao get() = AppDb.get(harness.app).dao()

    private val day = 86_400_000L
    private val now = System.currentTimeMillis()
    /**
     * The ts offsets make the MTN row the newest, then this debt, then the FAILED row, then the
     * UNKNOWN row; the first click on a repeated row action hits the newest row.
     */
    private val ahmad = OperationEntity(ts = now - 2000, dateStr = "01/03/2025", timeStr = "10:00", phone = "0933111222", name = "أحمد",
        units = 100.0, price = 1000.0, debt = true, status = "SUCCESS", note = "زبون دائم")
    private val samer = OperationEntity(ts = now - 1000, dateStr = "02/03/2025", timeStr = "11:00", carrier = "MTN", phone = "0944333444",
        name = "سامر", units = 200.0, price = 2000.0, status = "SUCCESS")
    /**
     * Both failed fixtures set failed = true but differ in status, FAILED against UNKNOWN, which
     * is what separates the failed filter from the unconfirmed one.
     */
    private val khaled = OperationEntity(ts = now - 3000, dateStr = "01/03/2025", phone = "0933555666", name = "خالد", price = 500.0,
        failed = true, status = "FAILED")
    private val layla = OperationEntity(ts = now - 4000, dateStr = "01/03/2025", phone = "0933777888", name = "ليلى", price = 700.0,
        failed = true, status = "UNKNOWN")

    /** Starts the app with [ops] stored and opens the log tab. */
    private fun openLog(vararg ops: OperationEntity) {
        compose.waitForShell()
        runBlocking { ops.forEach { dao.insertOperation(it) } }
        compose.onNodeWithText("السجل").performClick()
        // With no operations, all() over an empty array is true, so the manual-operation test
        // returns at once.
        compose.runUntil { ops.all { shown(it.name) } }
    }
    /**
     * Matches whole text only; partial matches are not counted.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Labels such as Edit or Confirm repeat across rows or chips; the first match is taken, in
     * semantics order.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()
    /**
     * Picks the i-th editable field inside a dialog in semantics order; the manual-operation test
     * relies on phone, units and price coming in that order.
     */
    private fun dialogField(i: Int): SemanticsNodeInteraction =
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]
    private fun ops() = runBlocking { dao.operations() }
    /**
     * Keeps the fixed order of this list, not the screen's order, so asserts compare subsets
     * regardless of sorting.
     */
    private fun names() = listOf("أحمد", "سامر", "خالد", "ليلى").filter { shown(it) }

    @Test fun statusFiltersSplitDebtPaidFailedAndUnknown() {
        openLog(ahmad, samer, khaled, layla)
        // failed rows stay out of the totals: 1000 + 2000
        assertTrue(shown("3,000"))
        click("دين"); assertEquals(listOf("أحمد"), names())
        click("مقبوض"); assertEquals(listOf("سامر"), names())
        click("فاشلة"); assertEquals(listOf("خالد", "ليلى"), names())
        click("غير مؤكدة"); assertEquals(listOf("ليلى"), names())
        // All is chosen first, so the carrier chip is checked against all four rows rather than
        // only the unconfirmed one.
        click("الكل"); click("MTN"); assertEquals(listOf("سامر"), names())
        // The three fixtures without a carrier argument fall under the first carrier.
        click("سيريتل"); assertEquals(listOf("أحمد", "خالد", "ليلى"), names())
    }

    @Test fun searchMatchesNamePhoneNoteAndDate() {
        openLog(ahmad, samer, khaled, layla)
        val search = compose.onNodeWithText("بحث بالاسم أو الرقم أو الملاحظة أو التاريخ")
        // The query lacks the hamza of the stored name; the match shows that search treats the two
        // alef forms as equal.
        search.performTextReplacement("احمد"); assertEquals(listOf("أحمد"), names())
        // Arabic-Indic digits must match the Latin digits of the stored phone.
        search.performTextReplacement("٠٩٤٤"); assertEquals(listOf("سامر"), names())
        search.performTextReplacement("دائم"); assertEquals(listOf("أحمد"), names())
        search.performTextReplacement("02/03"); assertEquals(listOf("سامر"), names())
        search.performTextReplacement("لا أحد"); assertTrue(shown("لا توجد نتائج مطابقة للبحث/الفلتر."))
    }

    @Test fun summaryShowsFieldsItemsAndTheFullResponse() {
        val reply = "تم تحويل 50 وحدة إلى الرقم 0933111222 بنجاح.\nرصيدك الحالي 900 وحدة.\nشكراً\nسطر رابع"
        // One item of 50 units with a total of 2 is shown as the bullet line checked below.
        openLog(ahmad.copy(itemsJson = "[{\"u\":\"50\",\"p\":\"500\",\"total\":2}]", response = reply))
        click("أحمد")
        compose.onNodeWithText("• 50 وحدة × 2", substring = true).assertExists()
        compose.onNodeWithText("مسبق الدفع").assertExists()
        compose.onNodeWithText("عرض رد الشركة كاملاً").performScrollTo().performClick()
        compose.onNodeWithText("إخفاء الرد الكامل").assertExists()
        click("إغلاق")
        // Closing the dialog must drop the expanded reply with it.
        assertTrue(!shown("إخفاء الرد الكامل"))
    }

    @Test fun editSavesAndDeleteRemovesTheOperation() {
        openLog(ahmad)
        // Under the new scale the units field shows 1 for 100, so saving must convert back; the
        // assert below checks that units and price stay 100 and 1000.
        compose.appState().updateCurrencyScale(CurrencyScale.NEW)   // the units field shows 1 for 100 units
        click("تعديل")
        dialogField(0).performTextReplacement("أحمد علي")
        click("حفظ")
        compose.runUntil { ops().single().name == "أحمد علي" }
        assertEquals(listOf(100.0, 1000.0), ops().single().let { listOf(it.units, it.price) })
        compose.runUntil { shown("أحمد علي") }
        click("تعديل")
        click("حذف")
        // After Delete in the edit dialog, a confirmation opens; its Delete button is composed
        // last, hence onLast.
        compose.onAllNodesWithText("حذف").onLast().performClick()
        compose.runUntil { ops().isEmpty() }
    }

    @Test fun collectADebtAndMarkASuccessAsFailed() {
        openLog(ahmad, samer)
        click("تحصيل الدَّين"); click("تأكيد")
        // Waits on the database row, so the confirmation must have written debt = false.
        compose.runUntil { ops().none { it.debt } }
        // samer is the newest row
        click("كانت ناجحة"); click("تأكيد")
        compose.runUntil { ops().single { it.name == "سامر" }.failed }
        // Only the newest row is marked failed; the other row keeps its state.
        assertTrue(!ops().single { it.name == "أحمد" }.failed)
    }

    @Test fun partialPaymentRecordsThePaymentAndShowsTheRemainder() {
        openLog(ahmad)
        // Worked numbers: a payment of 400 against the 1000 debt leaves 600, as the message
        // states.
        click("دفعة جزئية")
        dialogField(0).performTextReplacement("400")
        click("تأكيد")
        compose.runUntil { shown("تم تسجيل الدفعة، المتبقي 600") }
        compose.runUntil { runBlocking { dao.payments().size == 1 } }
        val cust = runBlocking { dao.customers() }.single()
        assertEquals("0933111222", cust.tel)
        // ts is zeroed on the stored row because its insertion time is not known to the test; the
        // customer is created from the operation's phone.
        assertEquals(PaymentEntity(id = 1, customerId = cust.id, ts = 0, amount = 400.0), runBlocking { dao.payments() }.single().copy(ts = 0))
    }

    @Test fun manualOperationFromTheMenu() {
        openLog()
        click("المزيد ⋮"); click("عملية يدوية")
        dialogField(0).performTextReplacement("0933123456")
        dialogField(1).performTextReplacement("50")
        dialogField(2).performTextReplacement("6000")
        // The dialog has one toggle, and turning it on is what sets debt to true on the stored
        // row.
        compose.onNode(isToggleable()).performClick()
        click("إضافة")
        compose.runUntil { ops().isNotEmpty() }
        val op = ops().single()
        // The carrier defaults to SYRIATEL and the mode to MANUAL; units and price are compared as
        // text of the stored doubles.
        assertEquals(listOf("SYRIATEL", "MANUAL", "0933123456", "50.0", "6000.0", "true"),
            listOf(op.carrier, op.mode, op.phone, "${op.units}", "${op.price}", "${op.debt}"))
        compose.runUntil { shown("0933123456") }
    }

    @Test fun deleteTheWholeLog() {
        openLog(ahmad, samer)
        // Opens the confirmation dialog and presses its "delete all" button.
        click("حذف كل السجل"); click("حذف الكل")
        compose.runUntil { ops().isEmpty() }
        compose.runUntil { shown("تم حذف السجل") }
        compose.onNodeWithText("لا توجد عمليات بعد.", substring = true).assertExists()
    }

    @Test fun deleteOldOperationsFromSettings() {
        // Moving one row 100 days back puts it past the 90-day cutoff while the other row stays
        // recent.
        openLog(ahmad.copy(ts = now - 100 * day), samer)
        click("الإعدادات")
        // The settings screen has more than one scrollable node; the first one holds the cleanup
        // entry.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("حذف العمليات الأقدم من 90 يوماً"))
        click("حذف العمليات الأقدم من 90 يوماً")
        compose.onAllNodesWithText("حذف").onLast().performClick()
        compose.runUntil { ops().map { it.name } == listOf("سامر") }
        compose.runUntil { shown("تم حذف 1 عملية قديمة") }
    }

    @Test fun paymentsSectionListsPaymentsAndDeletesOne() {
        openLog(ahmad)
        runBlocking {
            val id = dao.insertCustomer(CustomerEntity(name = "أحمد", tel = "0933111222"))
            dao.insertPayment(PaymentEntity(customerId = id, amount = 300.0))
            dao.insertPayment(PaymentEntity(customerId = id, amount = 200.0, isPurchase = true))
        }
        compose.runUntil { shown("آخر الدفعات") }
        // Only the 300 payment is listed; the 200 row is flagged as a purchase and is left out of
        // the section.
        assertTrue(shown("300") && !shown("200"))
        compose.onNode(hasContentDescription("حذف الدفعة")).performClick()
        // Deleting the listed payment must leave only the purchase row in the database, after
        // which the section hides.
        compose.runUntil { runBlocking { dao.payments() }.map { it.isPurchase } == listOf(true) }
        compose.runUntil { !shown("آخر الدفعات") }
    }

    @Test fun exportTheLogAsPdfAndExcel() {
        openLog(ahmad, samer)
        listOf("تصدير PDF" to "application/pdf", "تصدير Excel" to "application/vnd.ms-excel").forEach { (item, mime) ->
            click("المزيد ⋮"); click(item)
            var started: Intent? = null
            // nextStartedActivity hands over each started intent only once, so the first non-null
            // one is kept in started.
            compose.runUntil { shadowOf(compose.activity).nextStartedActivity?.also { started = it } != null }
            assertEquals(Intent.ACTION_CHOOSER, started!!.action)
            // The chooser wraps the share intent, whose MIME type must match the chosen export.
            assertEquals(mime, started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        }
        // Both exports must leave one file each under the cache's shared folder; sorting the
        // extensions makes the check independent of file order.
        val files = File(harness.app.cacheDir, "shared").listFiles()!!.map { it.extension }.sorted()
        assertEquals(listOf("pdf", "xls"), files)
    }

    @Test fun retransferOpensPayWithTheNumber() {
        openLog(ahmad)
        click("إعادة التحويل")
        compose.runUntil { shown("تنفيذ التحويل") }
        // The pay screen must open with the row's phone already in an editable field.
        compose.onNode(hasSetTextAction() and hasText("0933111222")).assertExists()
    }
}
