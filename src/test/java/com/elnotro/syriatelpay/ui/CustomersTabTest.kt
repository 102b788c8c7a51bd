/*
 * Tests the customers tab through MainActivity: the list with search, balance sort and suppliers
 * hidden, adding from a picked contact, refusing a duplicate number and editing, the detail page's
 * payments, purchases, dial, copy, share and transfer, deletions, and JSON export and import.
 * Robolectric's shadow activity holds the intents the app starts, so tests read them or feed
 * results back with answer, and ContactsStandIn takes the place of the contacts database. Data
 * goes in through the DAO once the shell is up, and assertions read it back from the DAO after
 * waiting on the screen. CustomerBalanceTest checks the balance rule alone, with no activity.
 */
package com.elnotro.syriatelpay.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.elnotro.syriatelpay.AppHarness
import com.elnotro.syriatelpay.MainActivity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The phone's contacts as a picker's Phone data row: one contact with an international number. */
class ContactsStandIn : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query, whatever its URI, projection or selection, returns the same single row in
     * Phone's display_name and data1 columns, so the picked contact is ليلى with an international
     * number.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf("display_name", "data1")).apply { addRow(arrayOf("ليلى", "+963 933 111 222")) }
    /**
     * Writes and type lookups are not used by the picker, so they return null or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** The customers tab's jobs, run through MainActivity as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class CustomersTabTest {
    private val harness = AppHarness()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)
    private val dao get() = AppDb.get(harness.app).dao()
    /**
     * A getter, so each use wraps the rule's current activity; the next-started queries below take
     * intents off its queue.
     */
    private val activity get() = shadowOf(compose.activity)

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, substring: Boolean = false) = compose.runUntil { shows(text, substring) }
    /**
     * Matches an editable node by its label text, so fields are found by what the user reads.
     */
    private fun field(label: String, substring: Boolean = false) = compose.onNode(hasSetTextAction() and hasText(label, substring))
    /**
     * Taps the first node with [text] through its click action: on the default (small) screen the
     * shell's floating centre button covers the bottom of the page.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)

    /** Seeds the data, then opens the customers tab. */
    private fun openTab(seed: suspend () -> Unit = {}) {
        // The shell is awaited before seeding, and the tab is opened only after the inserts have
        // finished.
        compose.waitForShell()
        runBlocking { seed() }
        compose.onNodeWithText("العملاء").performClick()
        waitFor("الزبائن")
    }

    /** Answers the activity the app started for a result, as the picker would. */
    private fun answer(action: String, data: Intent?): Intent {
        // Takes the next activity started for a result, checks its action, returns RESULT_OK with
        // data as the picker or document UI would, and returns the started intent so callers can
        // check its extras.
        val started = activity.nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        activity.receiveResult(started.intent, Activity.RESULT_OK, data)
        return started.intent
    }

    private fun nextStarted(): Intent {
        var next: Intent? = null
        // Polls until an activity start is queued; each call takes one intent off the queue, so
        // successive calls see successive starts.
        compose.runUntil { activity.nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test fun listsSearchesAndSortsByBalanceWithSuppliersHidden() {
        openTab {
            // أحمد's balance is 1000 opening + 5000 on debt − 2000 paid = 4000, which puts him
            // above سامر at zero, shown as no debt.
            val a = dao.insertCustomer(CustomerEntity(name = "أحمد", tel = "0944123456", openingBalance = 1000.0))
            dao.insertCustomer(CustomerEntity(name = "سامر", tel = "0955123456"))
            // A supplier must not be listed at all.
            dao.insertCustomer(CustomerEntity(name = "مورّد", tel = "0966123456", isSupplier = true))
            dao.insertOperation(OperationEntity(phone = "0944123456", price = 5000.0, debt = true))
            dao.insertPayment(PaymentEntity(customerId = a, amount = 2000.0))
        }
        waitFor("أحمد")
        // The unmerged tree exposes each text node, so a name can appear more than once; distinct
        // keeps the first-seen order.
        val names = compose.onAllNodes(hasText("أحمد") or hasText("سامر"), useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text }
        assertEquals(listOf("أحمد", "سامر"), names.distinct()) // highest balance first
        assertTrue(shows("4,000") && shows("لا دين") && !shows("مورّد"))
        field("ابحث", substring = true).performTextInput("سامر")
        compose.runUntil { !shows("أحمد") }
        assertTrue(shows("سامر"))
    }

    @Test fun addsFromAPickedContactRefusesADuplicateAndEdits() {
        // The provider is registered under the contacts authority before the tab opens, so the
        // app's contact lookup reaches it.
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        openTab()
        compose.onNodeWithContentDescription("زبون جديد").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("استيراد من جهات الاتصال").performClick()
        // Any data URI works as the picked row, since the provider ignores it; the pick itself
        // must target Phone.CONTENT_URI.
        val pick = answer(Intent.ACTION_PICK, Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.data)
        // The contact's +963 number must show as the local 0933111222.
        waitFor("0933111222")
        compose.onNodeWithText("حفظ", substring = true).performClick()
        compose.runUntil { runBlocking { dao.customers() }.size == 1 }
        assertEquals("ليلى", runBlocking { dao.customers() }.single().name)

        waitFor("ليلى")
        // The save toast sits over the add button, so its disappearance is awaited first.
        compose.runUntil { !shows("تم حفظ الحساب") } // the toast sits over the add button
        compose.onNodeWithContentDescription("زبون جديد").performSemanticsAction(SemanticsActions.OnClick)
        field("الاسم").performTextInput("آخر")
        field("رقم الموبايل").performTextInput("0933111222")
        compose.onNodeWithText("حفظ", substring = true).performClick()
        // The same number, typed by hand, is refused and the message names the customer already
        // holding it.
        waitFor("الرقم مسجل أصلاً باسم «ليلى»")
        compose.onNodeWithText("إلغاء").performClick()

        tap("تعديل")
        field("الاسم").performTextReplacement("ليلى علي")
        compose.onNodeWithText("حفظ", substring = true).performClick()
        compose.runUntil { runBlocking { dao.customers() }.single().name == "ليلى علي" }
    }

    @Test fun detailPageRecordsPaymentsAndPurchasesDialsCopiesSharesAndTransfers() {
        var id = 0L
        openTab {
            id = dao.insertCustomer(CustomerEntity(name = "أحمد", tel = "0944123456"))
            dao.insertOperation(OperationEntity(phone = "0944123456", price = 5000.0, units = 50.0, debt = true))
        }
        waitFor("أحمد")
        compose.onNodeWithText("أحمد").performClick()
        // The debt starts as the one 5000 debt operation.
        waitFor("الدين المتبقي: 5,000")
        for ((button, amount) in listOf("دفع جزء من الدين" to "1500", "تسجيل شراء" to "700")) {
            tap(button)
            field("المبلغ", substring = true).performTextInput(amount)
            compose.onNodeWithText("تسجيل").performClick()
            // Each entry is awaited in the database before the next button is tapped.
            compose.runUntil { runBlocking { dao.payments() }.any { it.amount == amount.toDouble() } }
        }
        val pays = runBlocking { dao.payments() }
        // The part payment is stored as a plain payment and the purchase with isPurchase set, both
        // under this customer.
        assertEquals(setOf(1500.0 to false, 700.0 to true), pays.map { it.amount to it.isPurchase }.toSet())
        assertTrue(pays.all { it.customerId == id })
        // 5000 − 1500 paid + 700 bought = 4200.
        waitFor("الدين المتبقي: 4,200")

        tap("اتصال")
        // Dialing only opens the dialer with the number, so no call permission is involved.
        nextStarted().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:0944123456", it.dataString) }
        tap("نسخ الرقم")
        val clip = harness.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("0944123456", clip.primaryClip!!.getItemAt(0).text)
        for ((button, mime) in listOf("كشف PDF" to "application/pdf", "كشف Excel" to "application/vnd.ms-excel")) {
            tap(button)
            // The started intent wraps the share intent under EXTRA_INTENT.
            val share = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(mime, share.type)
            val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The statement file is served through the app's FileProvider authority and must have
            // content.
            assertEquals("com.elnotro.syriatelpay.fileprovider", uri.authority)
            assertTrue(harness.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.isNotEmpty())
        }
        tap("تحويل") // the page's button; the bottom bar's comes last
        // The transfer counts as opened once an editable field holds the customer's number.
        compose.runUntil { compose.onAllNodes(SemanticsMatcher.expectValue(
            androidx.compose.ui.semantics.SemanticsProperties.EditableText,
            androidx.compose.ui.text.AnnotatedString("0944123456"))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun deletesACustomerWithPaymentsThenAllCustomersKeepingTheLog() {
        openTab {
            val a = dao.insertCustomer(CustomerEntity(name = "أحمد", tel = "0944123456"))
            val b = dao.insertCustomer(CustomerEntity(name = "سامر", tel = "0955123456"))
            dao.insertPayment(PaymentEntity(customerId = a, amount = 100.0))
            dao.insertPayment(PaymentEntity(customerId = b, amount = 200.0))
            dao.insertOperation(OperationEntity(phone = "0944123456", price = 5000.0, debt = true))
        }
        waitFor("أحمد")
        compose.onNodeWithText("أحمد").performClick()
        tap("حذف")
        // The last حذف node is the confirmation dialog's button; the first was the page's.
        compose.onAllNodesWithText("حذف").onLast().performClick()
        // Deleting أحمد removes his payment too, while سامر and his payment stay.
        compose.runUntil { runBlocking { dao.customers().map { it.name } == listOf("سامر") && dao.payments().size == 1 } }

        waitFor("سامر")
        tap("حذف كل الزبائن")
        compose.onNodeWithText("حذف الكل").performClick()
        compose.runUntil { runBlocking { dao.customers().isEmpty() && dao.payments().isEmpty() } }
        // The debt operation survives both deletions, so the log is kept apart from customers.
        assertEquals(1, runBlocking { dao.operations() }.size)
    }

    @Test fun exportsAndImportsTheCustomersJson() {
        openTab {
            dao.insertCustomer(CustomerEntity(name = "أحمد", tel = "0944123456"))
            dao.insertOperation(OperationEntity(phone = "0944123456", price = 5000.0, debt = true))
        }
        waitFor("أحمد")
        val out = ByteArrayOutputStream()
        val outUri = Uri.parse("content://com.android.externalstorage.documents/document/out.json")
        // Writes the app makes to this URI land in out, which the export is then checked against.
        shadowOf(harness.app.contentResolver).registerOutputStream(outUri, out)
        compose.onNodeWithText("تصدير الزبائن").performClick()
        val create = answer(Intent.ACTION_CREATE_DOCUMENT, Intent().setData(outUri))
        // The create-document request suggests this file name.
        assertEquals("قائمة_الزبائن.json", create.getStringExtra(Intent.EXTRA_TITLE))
        waitFor("تم حفظ الزبائن")
        assertTrue(out.toString(Charsets.UTF_8).contains("0944123456"))

        val inUri = Uri.parse("content://com.android.externalstorage.documents/document/in.json")
        // The import reads a JSON array holding a single customer, نور.
        shadowOf(harness.app.contentResolver).registerInputStream(inUri,
            ByteArrayInputStream("[{\"name\":\"نور\",\"tel\":\"0988123456\"}]".toByteArray()))
        compose.onNodeWithText("استيراد الزبائن").performClick()
        answer(Intent.ACTION_OPEN_DOCUMENT, Intent().setData(inUri))
        // The import first shows a summary with the customer count before anything is written.
        waitFor("زبائن: 1", substring = true)
        compose.onNodeWithText("استبدال").performClick()
        waitFor("تم الاستيراد", substring = true)
        assertEquals(listOf("نور"), runBlocking { dao.customers() }.map { it.name })
        // Replacing the customers leaves the single operation in place.
        assertEquals(1, runBlocking { dao.operations() }.size) // replacing the customers keeps the log
    }
}

/** The balance rule the list, the detail page and the shell share. */
class CustomerBalanceTest {
    /** Opening balance + debt operations (by phone or id, failed ones skipped) − payments + purchases. */
    @Test fun balanceRule() {
        val c = CustomerEntity(id = 7, name = "أحمد", tel = "0944123456", openingBalance = 100.0)
        // Counted: 50 by phone and 25 by customerId 7 despite another phone; skipped: the failed
        // 999, the 999 not on debt and the 999 of another number.
        val ops = listOf(
            OperationEntity(phone = "0944123456", price = 50.0, debt = true),
            OperationEntity(phone = "0999999999", customerId = 7, price = 25.0, debt = true),
            OperationEntity(phone = "0944123456", price = 999.0, debt = true, failed = true),
            OperationEntity(phone = "0944123456", price = 999.0),
            OperationEntity(phone = "0955555555", price = 999.0, debt = true),
        )
        // The 30 payment lowers the balance, the 20 purchase raises it, and customer 8's payment
        // is ignored.
        val pays = listOf(
            PaymentEntity(customerId = 7, amount = 30.0),
            PaymentEntity(customerId = 7, amount = 20.0, isPurchase = true),
            PaymentEntity(customerId = 8, amount = 999.0),
        )
        // 100 + 50 + 25 − 30 + 20 = 165; the lists are wrapped in mutableStateOf to match
        // balanceOf's parameters.
        assertEquals(165.0, balanceOf(mutableStateOf(ops), mutableStateOf(pays), c), 0.0)
    }
}
