/*
 * Runs the real MainActivity to check the Categories tab: per-carrier and per-kind lists, adding
 * and editing in new pounds, refusing a repeated price, deleting, restoring defaults and paying a
 * category. AppHarness is the outer rule, so its settings, here the NEW currency scale, are in
 * place before the activity launches. The tests move on by waiting for visible text such as the "N
 * فئة" count rather than by timing, and check outcomes directly in the Room DAO and in
 * CarrierNetwork's balances.
 */
package com.elnotro.syriatelpay.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.elnotro.syriatelpay.AppHarness
import com.elnotro.syriatelpay.MainActivity
import com.elnotro.syriatelpay.appState
import com.elnotro.syriatelpay.data.AppDb
import com.elnotro.syriatelpay.runUntil
import com.elnotro.syriatelpay.show
import com.elnotro.syriatelpay.stubs.CarrierNetwork
import com.elnotro.syriatelpay.waitForShell
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Categories tab's jobs, run in the app (money shown in new pounds: 1 new = 100 old). */
@RunWith(RobolectricTestRunner::class)
class CategoriesJobsTest {
    /**
     * In new pounds the 250-unit category reads 2.5 and an input of 7.77 is stored as 777.
     */
    private val harness = AppHarness { currencyScale = "NEW" }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The harness wraps the compose rule, so it is set up before the activity starts and torn down
     * after it ends.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private val dao get() = AppDb.get(harness.app).dao()
    /**
     * Syriatel prepaid is the UNITS kind; the tests read it straight from the database.
     */
    private fun syriatelPrepaid() = runBlocking { dao.categories() }.filter { it.carrier == "SYRIATEL" && it.kind == "UNITS" }

    private fun openCategories() {
        compose.waitForShell()
        compose.onNodeWithText("الفئات").performClick()
        // The count label appears only once the list is filled, so this doubles as the wait for
        // the launch sync.
        waitText("5 فئة")   // the server stand-in's Syriatel list, synced at launch
    }

    private fun waitText(t: String) =
        compose.runUntil { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /** A node matching [m] inside the dialog titled [title]. */
    private fun inDialog(title: String, m: SemanticsMatcher) =
        compose.onNode(m and hasAnyAncestor(isDialog() and hasAnyDescendant(hasText(title))))

    @Test fun listPerCarrierAndKind() {
        openCategories()
        compose.onNodeWithText("🟡 MTN").performClick()
        // MTN prepaid has 3 categories and its postpaid list none.
        waitText("3 فئة")
        compose.onNodeWithText("لاحق الدفع").performClick()
        waitText("0 فئة")
        // hidden while the tab is open, as the assistant's «اخفي لاحق الدفع» does: the list and the
        // restore fall back to prepaid
        compose.appState().run { settings.setShowSection("postpaid", false); uiTick++ }
        // Hiding postpaid while it is shown sends the list back to MTN prepaid; uiTick is bumped
        // alongside the setting.
        waitText("3 فئة")
        compose.onNodeWithText("إعادة ضبط").performClick()
        // The restore dialog names the list it would replace, here MTN prepaid, not the hidden
        // postpaid.
        compose.onNodeWithText("سيتم استبدال فئات MTN (مسبق الدفع)", substring = true).assertExists()
        inDialog("استعادة الفئات الافتراضية", hasText("إلغاء")).performClick()
        compose.onNodeWithText("الرئيسية").performClick()
        compose.onNodeWithText("الفئات").performClick()
        // After leaving and reopening the tab the Syriatel list of 5 shows again, with no postpaid
        // choice left.
        waitText("5 فئة")
        assertEquals(0, compose.onAllNodesWithText("لاحق الدفع").fetchSemanticsNodes().size)
    }

    @Test fun addAndEditConvertTheScaleAndRefuseARepeatedPrice() {
        openCategories()
        compose.onNodeWithText("تعديل").performClick()
        compose.onNodeWithText("فئة جديدة").performClick()
        inDialog("فئة جديدة", hasText("الرصيد (ل.س جديدة)")).performTextInput("7.77")
        // 2.5 new pounds is 250 old, the price of the existing 250 category, so the save is
        // refused with a message and nothing is added.
        inDialog("فئة جديدة", hasText("السعر (ل.س جديدة)")).performTextInput("2.5")   // the 250 category's price
        inDialog("فئة جديدة", hasText("حفظ")).performClick()
        waitText("توجد فئة بنفس السعر 2.5 أصلاً")
        inDialog("فئة جديدة", hasText("السعر (ل.س جديدة)")).performTextReplacement("8")
        inDialog("فئة جديدة", hasText("حفظ")).performClick()
        // With price 8 the save goes through: the list grows from 5 to 6 and the row stores 777
        // units at 800.
        waitText("6 فئة")
        assertEquals(800.0, syriatelPrepaid().single { it.units == 777.0 }.price, 0.0)
        // In edit mode tapping a category opens its editor instead of starting a payment.
        compose.onNodeWithText("7.77").performClick()                                     // edit mode: opens the editor
        inDialog("تعديل فئة", hasText("السعر (ل.س جديدة)")).performTextReplacement("9")
        inDialog("تعديل فئة", hasText("حفظ")).performClick()
        // The edit is checked in the database: 9 new pounds stored as 900.
        compose.runUntil { syriatelPrepaid().single { it.units == 777.0 }.price == 900.0 }
    }

    @Test fun deleteACategory() {
        openCategories()
        compose.onNodeWithText("تعديل").performClick()
        compose.onNodeWithText("2.5").performClick()
        // Deleting takes two dialogs: the editor's delete button, then the confirmation titled حذف
        // الفئة.
        inDialog("تعديل فئة", hasText("حذف")).performClick()
        inDialog("حذف الفئة", hasText("حذف")).performClick()
        waitText("4 فئة")
        assertEquals(null, syriatelPrepaid().find { it.units == 250.0 })
    }

    @Test fun restoreTheDefaults() {
        compose.waitForShell()
        // No tab is open yet, so the launch sync is awaited in the database.
        compose.runUntil { syriatelPrepaid().size == 5 }   // the server stand-in's list, synced at launch
        // Three rows are removed through the DAO, leaving 2 for the tab to show.
        runBlocking { syriatelPrepaid().take(3).forEach { dao.deleteCategory(it.id) } }
        compose.onNodeWithText("الفئات").performClick()
        waitText("2 فئة")
        compose.onNodeWithText("إعادة ضبط").performClick()
        inDialog("استعادة الفئات الافتراضية", hasText("↩ استعادة")).performClick()
        // Restoring replaces the two remaining rows with the 48 defaults.
        waitText("48 فئة")
    }

    @Test fun tapACategoryToPayIt() {
        openCategories()
        // Outside edit mode a tap fills the transfer form with the category's units and price.
        compose.onNodeWithText("2.5").performClick()
        waitText("▦ فئة 2.5 بسعر 2.5 ل.س جديدة — أدخل الرقم ونفّذ")
        compose.show(hasText("الرصيد (", substring = true) and hasText("2.5") and hasSetTextAction()).assertExists()   // the units field: 250 units in new pounds
        // typing a number of the category's carrier keeps its plan: the send goes through
        compose.show(hasText("رقم الموبايل / الزبون")).performTextInput("0933864209")
        // The click goes through the semantics action because a toast covers the button.
        compose.show(hasText("تنفيذ التحويل")).performSemanticsAction(SemanticsActions.OnClick)   // the toast covers it
        // The transfer is confirmed in a dialog before anything is sent.
        compose.onNode(hasText("تحويل") and hasAnyAncestor(isDialog())).performClick()
        compose.runUntil { compose.onAllNodesWithText("تم التحويل", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val op = runBlocking { dao.operations() }.single()
        assertEquals(listOf("SUCCESS", "0933864209", 250.0), listOf(op.status, op.phone, op.units))
        // The expected figure is a 50000 start less the 250 units sent.
        assertEquals(50000.0 - 250, CarrierNetwork.balances.getValue("SYRIATEL:UNITS"), 0.0)
    }
}
