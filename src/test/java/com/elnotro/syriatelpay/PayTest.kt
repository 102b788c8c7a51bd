/*
 * Exercises the Pay tab through MainActivity: phone entry and carrier detection, the calculator,
 * sending with confirmation, missing secrets, favourites, balance queries and the trial gate. The
 * show helper scrolls whichever scrollable list holds a node before the node is touched, because
 * items of the pay form and of dialogs that are off screen may not be composed yet. Each PayTest
 * starts with one saved customer, and ops reads the database directly, so assertions check what
 * the send path wrote and not only what the screen shows. PickedContactProvider answers the
 * contacts query in the picker flow, and PayTrialGateTest starts with its trial already used up.
 */
package com.elnotro.syriatelpay

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.elnotro.syriatelpay.core.SubState
import com.elnotro.syriatelpay.core.SubStatus
import com.elnotro.syriatelpay.data.AppDb
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.Settings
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

/** Scrolls the list that holds [m] (the pay screen or a dialog) to it. */
fun AndroidComposeTestRule<*, *>.show(m: SemanticsMatcher): SemanticsNodeInteraction {
    // Every node with a scroll-to-node action is a candidate, since the pay screen and an open
    // dialog can each have one.
    val lists = onAllNodes(hasScrollToNodeAction())
    // performScrollToNode throws when a list holds no match, so runCatching tries each list in
    // turn and returns after the first one that reaches the node.
    repeat(lists.fetchSemanticsNodes().size) { if (runCatching { lists[it].performScrollToNode(m) }.isSuccess) return onNode(m) }
    // When no list reaches the node, the plain lookup is returned, and the caller's assertion
    // reports the failure.
    return onNode(m)
}

/** The contacts app's answer to a picked phone row. */
class PickedContactProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query gets the same single row, whatever the uri or projection. data1 holds a number
     * written with a country code and spaces, and display_name holds the name the pay screen
     * reports; the test then expects the number as 0955444333.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("data1", "display_name")).apply { addRow(arrayOf("+963 955 444 333", "سعيد")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The Pay tab's jobs, run through MainActivity against the carrier and subscription stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PayTest {
    /**
     * Runs inside AppHarness.before() after the secrets are stored, so the customer is in the
     * database before MainActivity starts.
     */
    private val harness = AppHarness {
        runBlocking { AppDb.get(ApplicationProvider.getApplicationContext()).dao().insertCustomer(CustomerEntity(name = "أبو سامر", tel = "0933111222")) }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * These are getters, not fields: each use scrolls and looks the node up again, because
     * recomposition can replace it. The units field is matched by substring because its label goes
     * on past the opening parenthesis.
     */
    private val phone get() = show(hasText("رقم الموبايل / الزبون"))
    private val units get() = show(hasText("الرصيد (", substring = true))
    /**
     * Reads every logged operation straight from Room, blocking the test thread.
     */
    private val ops get() = runBlocking { AppDb.get(harness.app).dao().operations() }

    private fun show(m: SemanticsMatcher) = compose.show(m)
    private fun show(text: String) = compose.show(hasText(text))
    /**
     * Substring matching lets it wait for a message that holds more text around the expected part.
     */
    private fun waitText(text: String) = compose.runUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the shell first so the fields exist. It stops after the send button, leaving the
     * confirm dialog or the secret prompt to the caller.
     */
    private fun fillAndSend(number: String, amount: String) {
        compose.waitForShell()
        phone.performTextInput(number)
        units.performTextInput(amount)
        show("تنفيذ التحويل").performClick()
    }

    @Test fun phoneEntryDetectsTheCarrierAndFillsFromCustomersContactsAndSharedText() {
        compose.waitForShell()
        // A number with this prefix is not matched to a carrier, so the not-recognised notice
        // shows until a carrier is chosen by hand.
        phone.performTextInput("0911111111")
        compose.onNodeWithText("لم يتم التعرف على الشركة").assertExists()
        compose.onNodeWithText("MTN").performClick()
        compose.onNodeWithText("الرجوع للتعرف التلقائي").assertDoesNotExist()
        phone.performTextClearance()
        // Input with a country code, spaces and dashes is normalised: "+963 944-123-456" becomes
        // 0944123456, and the carrier for that prefix is then shown.
        phone.performTextInput("+963 944-123-456")
        phone.assert(hasText("0944123456"))
        compose.onNodeWithText("MTN").assertExists()

        compose.onNodeWithText("الزبائن").performClick()
        compose.onNodeWithText("أبو سامر").performClick()
        phone.assert(hasText("0933111222"))

        // Registers PickedContactProvider under the contacts authority so that the uri the picker
        // returns resolves to its row.
        Robolectric.setupContentProvider(PickedContactProvider::class.java, "com.android.contacts")
        compose.onNodeWithText("الزبائن").performClick()
        compose.onNodeWithText("من جهات الاتصال").performClick()
        val activity = shadowOf(compose.activity)
        // Robolectric starts no picker, so the test feeds back the intent the screen started, with
        // a data uri, as if a contact row had been picked.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        waitText("تم اختيار: سعيد")
        phone.assert(hasText("0955444333"))

        // text shared to the app (MainActivity keeps ACTION_SEND's text in state.sharedText)
        compose.runOnUiThread { compose.appState().sharedText = "حوّل للرقم 0988 777 666 لو سمحت" }
        // Polls, because the shared text reaches the field only after the clocks run.
        compose.runUntil { runCatching { phone.assert(hasText("0988777666")) }.isSuccess }
    }

    @Test fun calculatorMakesThePlanFromUnitsPriceOrATileAndSwitchesToTheUnderPlan() {
        compose.waitForShell()
        phone.performTextInput("0933123456")
        units.performTextInput("1234")
        // For 1234 units the plan shown totals 1,250. The ⬇ tile offers the plan just below, 1,200
        // as one item of 1,200, and clicking it switches to that plan.
        show("المجموع: 1,250 وحدة").assertExists()
        show("⬇ 1,200 • 1,200").performClick()
        show("1,200 × 1").assertExists()
        // Editing the price drives the units back: at the rate tested here a price of 2500 gives
        // 2500 units.
        show(hasText("السعر (", substring = true)).performTextClearance()
        show(hasText("السعر (", substring = true)).performTextInput("2500")
        units.assert(hasText("2500"))
        // The categories button opens the tiles, and the 5,000 tile sets the units to 5000 as a
        // single item.
        show(hasContentDescription("الفئات")).performClick()
        show("5,000").performClick()
        units.assert(hasText("5000"))
        show("5,000 × 1").assertExists()
        // postpaid is a free amount at the profile's rate (1050 for 1000)
        show("لاحق الدفع").performClick()
        units.performTextInput("1000")
        show(hasText("السعر (", substring = true)).assert(hasText("1050"))
    }

    @Test fun sendAfterConfirmWritesOneSuccessOperationAndCountsATrialUse() {
        fillAndSend("0933123456", "1000")
        compose.onNode(hasText("تحويل") and hasAnyAncestor(isDialog())).performClick()
        waitText("تم التحويل")
        val op = ops.single()
        assertEquals("SUCCESS" to 1000.0, op.status to op.units)
        // The 1000 units go as two items of 500, each sent as its own USSD request, so the stored
        // response has one line per item.
        assertEquals(2, op.response.lines().size) // 500 × 2: one USSD per item
        // One successful send counts one trial use in the subscription state that Settings holds.
        assertEquals(1, SubState.fromJson(Settings(harness.app).subStateJson).trialUsed)
        phone.assert(hasText("")) // the form is cleared
    }

    @Test fun aMissingSecretIsAskedAndAWrongOneRecordsAFailedOperation() {
        // An empty pass secret makes the send ask for it before it goes on.
        Settings(harness.app).setSecret("SYRIATEL", "pass", "")
        fillAndSend("0933123456", "1000")
        compose.onNodeWithText("كلمة السر").performTextInput("9999")
        compose.onNodeWithText("حفظ ومتابعة").performClick()
        compose.onNode(hasText("تحويل") and hasAnyAncestor(isDialog())).performClick()
        // CarrierNetwork accepts only the secret AppHarness stored, so 9999 fails. The entered
        // secret is still saved, and the attempt is logged once, with status FAILED.
        waitText("فشل التحويل")
        assertEquals("9999", Settings(harness.app).secret("SYRIATEL", "pass"))
        assertEquals(listOf("FAILED"), ops.map { it.status })
        phone.assert(hasText("0933123456")) // kept for another try
    }

    @Test fun favouriteIsSavedUsedAndDeleted() {
        compose.waitForShell()
        phone.performTextInput("0944123456")
        units.performTextInput("1000")
        show("مفضلة").performClick()
        // show throws while no list can reach the favourite's use button, so runCatching keeps
        // polling until the saved row exists.
        compose.runUntil { runCatching { show("استخدام") }.isSuccess && compose.onAllNodesWithText("استخدام").fetchSemanticsNodes().isNotEmpty() }
        phone.performTextClearance()
        units.performTextClearance()
        // The semantics action fires the click without a touch at the row's position, where the
        // toast lies on top.
        show("استخدام").performSemanticsAction(SemanticsActions.OnClick) // the saved toast covers the row
        phone.assert(hasText("0944123456"))
        units.assert(hasText("1000"))
        // Deleting removes the row, so the test waits until no use button remains.
        show("حذف").performSemanticsAction(SemanticsActions.OnClick)
        compose.runUntil { compose.onAllNodesWithText("استخدام").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun balanceOfAChosenCarrierAndAnEarlierOperation() {
        compose.waitForShell()
        // The balance query asks for a carrier. Choosing the one inside the dialog gives the 500
        // units that CarrierNetwork reports.
        show("كشف رصيد").performClick()
        compose.onNode(hasText("MTN") and hasAnyAncestor(isDialog())).performClick()
        waitText("كشف الرصيد: 500 وحدة")
        compose.onNodeWithText("حسناً").performClick()
        // An earlier-operation query on an empty log still lists the recent transfers and shows
        // the no-operation line for the number.
        show("استعلام سابق").performClick()
        compose.onNodeWithText("استعلام").performClick()
        waitText("آخر التحويلات (سيرياتل):")
        compose.onAllNodesWithText("لا توجد عملية بهذا الرقم.", substring = true).onFirst().assertExists()
    }
}

/** The trial is used up: a send stops at the subscription gate and the lock dialog shows. */
@RunWith(RobolectricTestRunner::class)
class PayTrialGateTest {
    /**
     * trialUsed 100 against trialLimit 5 leaves no trial sends, so the gate stops before any USSD
     * call or log entry.
     */
    private val harness = AppHarness { subStateJson = SubState(SubStatus.TRIAL, trialUsed = 100, trialLimit = 5).toJson() }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    @Test fun aSendAfterTheTrialShowsTheLockDialog() {
        compose.waitForShell()
        compose.onNodeWithText("رقم الموبايل / الزبون").performTextInput("0933123456")
        compose.onNodeWithText("الرصيد (", substring = true).performTextInput("1000")
        compose.show(hasText("تنفيذ التحويل")).performClick()
        compose.onNodeWithText("انتهت التحويلات التجريبية").assertExists()
        // The log stays empty: the gate stops the send before anything is written.
        assertTrue(runBlocking { AppDb.get(harness.app).dao().operations() }.isEmpty())
    }
}
