/*
 * Runs each settings-tab job through MainActivity, then checks the saved result in Settings, the
 * Room dao, the clipboard or a captured stream. The helpers find controls in the lazy settings
 * list: scrollTo composes and reveals a label, clickBeside picks the switch or button on that
 * label's row by its height, and toastShown waits for a toast to appear and then to go. settings
 * and dao are getters that build a new instance on each use, so each check reads after the app's
 * write. The harness writes a last_crash.txt before the start, so the about section has a crash to
 * show.
 */
package com.elnotro.syriatelpay

import android.Manifest
import android.app.Application
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.elnotro.syriatelpay.data.AppDb
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs

/** Each job of the settings tab, run through MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * The file holds a number line and then the error text, written before the activity starts.
     * Only the error text is checked, in the copy test.
     */
    private val harness = AppHarness {
        File(ApplicationProvider.getApplicationContext<Application>().filesDir, "last_crash.txt")
            .writeText("1700000000000\nIllegalStateException: boom")
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * Each access builds a new Settings over the application context.
     */
    private val settings get() = Settings(harness.app)
    private val dao get() = AppDb.get(harness.app).dao()

    private fun openSettings() {
        compose.waitForShell()
        // onFirst takes the top bar's button: once the screen opens, its title carries the same
        // text.
        compose.onAllNodesWithText("الإعدادات").onFirst().performClick()
        compose.waitForIdle()
    }

    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // The lazy list composes the item; performScrollTo then brings the node itself in view.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text).performScrollTo()
    }

    /**
     * Waits for idle, so that the next lookup sees the screen the click produced.
     */
    private fun click(text: String) = scrollTo(text).performClick().also { compose.waitForIdle() }

    /** Clicks the node of [nodes] nearest in height to [label]: the switch or button on its row. */
    private fun clickBeside(label: String, nodes: SemanticsNodeInteractionCollection) {
        // Works on the centre heights in root coordinates. With the label at y=400 and two
        // switches at y=410 and y=520, the differences are 10 and 120, so the first switch is
        // clicked.
        val y = scrollTo(label).fetchSemanticsNode().boundsInRoot.center.y
        // minBy throws on an empty collection, so a screen without such a control fails here.
        val i = nodes.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index
        nodes[i].performClick()
        compose.waitForIdle()
    }

    /**
     * isToggleable matches every switch on screen, and the one nearest the label's height sits on
     * its row.
     */
    private fun toggle(label: String) = clickBeside(label, compose.onAllNodes(isToggleable()))

    /** Waits for the toast, then for it to go (it would cover the buttons at the bottom). */
    private fun toastShown(text: String) {
        compose.runUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The second wait matters: the toast would otherwise cover the buttons the next step
        // clicks.
        compose.runUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun preferencesAreSaved() {
        openSettings()
        // Choosing this option stores currencyScale as "NEW".
        click("جديدة (20)")
        // Each switch flips its stored value: confirmBeforeSend goes to false, and the dark-mode
        // switch sets darkMode and clears followSystemTheme.
        toggle("التأكيد قبل تنفيذ التحويل")
        toggle("الوضع الليلي")
        scrollTo("اسمك").performTextInput("أبو علي")
        // Takes the first node with the button's text and scrolls it into view before clicking.
        compose.onAllNodesWithText("حفظ الاسم").onFirst().performScrollTo().performClick()
        with(settings) {
            assertEquals("NEW", currencyScale)
            assertFalse(confirmBeforeSend)
            assertTrue(darkMode && !followSystemTheme)
            assertEquals("أبو علي", ownerName)
        }
    }

    @Test fun ownNumbersAreAddedAndDeleted() {
        openSettings()
        scrollTo("رقمي").performTextInput("0933123456")
        compose.onNodeWithText("اسم الرقم").performTextInput("المحل")
        click("إضافة رقمي")
        // The added row joins the carrier found from the number's prefix, the given name and the
        // number.
        compose.onNodeWithText("سيرياتل المحل — 0933123456").assertExists()
        // ownNumbersJson is checked by substring only, not parsed.
        assertTrue("0933123456" in settings.ownNumbersJson)
        // onNodeWithText needs exactly one delete button, so this holds only while one own number
        // is listed.
        compose.onNodeWithText("حذف").performClick()
        compose.onAllNodesWithText("سيرياتل المحل — 0933123456").assertCountEquals(0)
    }

    @Test fun hiddenPostpaidSectionsLeaveThePayTab() {
        openSettings()
        // After both switches the shared "postpaid" key reads false, and the Pay tab then shows no
        // postpaid section.
        toggle("🔴 سيريتل لاحق الدفع")
        toggle("🟡 MTN لاحق الدفع")
        assertFalse(settings.showSection("postpaid"))
        compose.onNodeWithText("تحويل").performClick()
        compose.waitForIdle()
        compose.onAllNodesWithText("لاحق الدفع").assertCountEquals(0)
    }

    @Test fun simsShowOncePermissionsAreGrantedAndTheSlotIsChosen() {
        val shadowApp = shadowOf(harness.app)
        // The permissions AppHarness granted are denied first, so the screen offers the
        // app-settings link and the grant button.
        shadowApp.denyPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        openSettings()
        click("فتح إعدادات سيمبي")
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            shadowOf(compose.activity).nextStartedActivity.action)
        click("منح إذن الاتصال")
        // The grant button asks only for CALL_PHONE.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        // Robolectric records the request but never answers it: the test grants in the shadow and
        // then calls onRequestPermissionsResult itself, after which the screen lists the detected
        // SIMs.
        shadowApp.grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.runUntil { compose.onAllNodesWithText("الشرائح المكتشفة", substring = true).fetchSemanticsNodes().isNotEmpty() }
        scrollTo("شريحة سيريتل")
        // The button's "SIM 2" is stored as slot 1: simSlotFor returns the slot counted from zero.
        compose.onAllNodesWithText("SIM 2").onFirst().performClick()
        assertEquals(1, settings.simSlotFor("SYRIATEL"))
    }

    @Test fun theAppLockPinIsSet() {
        openSettings()
        click("تعيين رمز القفل")
        compose.onNodeWithText("الرمز").performTextInput("2468")
        compose.onNodeWithText("تأكيد الرمز").performTextInput("2468")
        compose.onNodeWithText("حفظ").performClick()
        toastShown("تم تفعيل قفل التطبيق")
        // Saving stores the pin and turns the lock on together; the button label then changes to
        // the change-pin one.
        assertEquals("2468" to true, settings.pin to settings.lockEnabled)
        scrollTo("تغيير رمز القفل")
    }

    @Test fun memoryNotesAreAddedEditedAndDeleted() {
        openSettings()
        scrollTo("ملاحظة جديدة").performTextInput("المورد بيجي يوم الخميس")
        click("حفظ في الذاكرة")
        compose.onNodeWithText("المورد بيجي يوم الخميس").assertExists()
        // Takes the first edit button on screen, relying on it being the new note's.
        compose.onAllNodesWithText("تعديل").onFirst().performClick()
        compose.onNodeWithText("الملاحظة").performTextReplacement("المورد بيجي يوم الجمعة")
        compose.onNodeWithText("حفظ").performClick()
        compose.waitForIdle()
        assertTrue("الجمعة" in settings.memoryNotesJson)
        scrollTo("المورد بيجي يوم الجمعة")
        compose.onAllNodesWithText("حذف").onFirst().performClick()
        compose.waitForIdle()
        // With the only note deleted, memoryNotesJson is an empty JSON array.
        assertEquals("[]", settings.memoryNotesJson)
    }

    @Test fun aProfileEditSavesItsTemplateSimAndSecrets() {
        openSettings()
        // Several profiles have an edit button; clickBeside takes the one level with this
        // profile's name.
        clickBeside("MTN مسبق الدفع", compose.onAllNodesWithText("تعديل"))
        compose.onNodeWithText("كود التحويل").performTextReplacement("*150*{pass}*{num}*{amount}*1#")
        compose.onAllNodesWithText("SIM 1").onLast().performScrollTo().performClick() // the dialog's, not the screen's
        // The label shows the {pass} placeholder of the transfer code, and the value entered is
        // saved as this carrier's pass secret.
        compose.onNodeWithText("كلمة السر {pass}").performTextReplacement("9999")
        compose.onNodeWithText("حفظ").performClick()
        toastShown("تم حفظ الملف")
        // Saving writes the slot and the secret to Settings.
        assertEquals(0 to "9999", settings.simSlotFor("MTN") to settings.secret("MTN", "pass"))
        val p = runBlocking { dao.profiles() }.first { it.name == "MTN مسبق الدفع" }
        // The profile row in Room gets the same template and slot.
        assertEquals("*150*{pass}*{num}*{amount}*1#" to 0, p.transferTemplate to p.simSlot)
    }

    @Test fun thePurchaseCostIsSaved() {
        openSettings()
        scrollTo("حفظ كلفة شراء سيريتل")
        // Each carrier has its own pair of fields; onFirst takes the pair of the first save
        // button. purchaseCost then returns units to amount paid.
        compose.onAllNodesWithText("الوحدات المشتراة").onFirst().performTextInput("1000")
        compose.onAllNodesWithText("المبلغ المدفوع", substring = true).onFirst().performTextInput("1100")
        click("حفظ كلفة شراء سيريتل")
        toastShown("تم حفظ كلفة الشراء")
        assertEquals(1000.0 to 1100.0, settings.purchaseCost("SYRIATEL"))
    }

    @Test fun theBackupIsExportedAndRestoredByMergeOrReplace() {
        openSettings()
        runBlocking { dao.insertCustomer(CustomerEntity(name = "سامر", tel = "0933123456")) }
        // The customer goes straight into Room, and the test waits until the dao returns it before
        // exporting.
        compose.runUntil { runBlocking { dao.customers() }.size == 1 }
        val out = ByteArrayOutputStream()
        val file = Uri.parse("content://docs/backup.json")
        // The shadow resolver hands `out` to whoever opens this uri for writing, so the exported
        // bytes land in memory.
        shadowOf(compose.activity.contentResolver).registerOutputStream(file, out)
        click("تصدير النسخة الاحتياطية")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, file)
        toastShown("تم حفظ النسخة الاحتياطية")
        assertTrue("سامر" in out.toString("UTF-8"))

        // A second customer is added after the export: merging keeps both, replacing leaves only
        // the backup's one.
        runBlocking { dao.insertCustomer(CustomerEntity(name = "رامي", tel = "0944123456")) }
        for ((button, names) in listOf("دمج" to listOf("رامي", "سامر"), "استبدال" to listOf("سامر"))) {
            // The input stream is registered anew each round, because the first import reads it to
            // its end.
            shadowOf(compose.activity.contentResolver).registerInputStream(file, ByteArrayInputStream(out.toByteArray()))
            click("استيراد النسخة الاحتياطية")
            answerPicker(Intent.ACTION_OPEN_DOCUMENT, file)
            // After reading the file, the import asks whether to merge or replace, and the test
            // waits for that choice to show.
            compose.runUntil { compose.onAllNodesWithText(button).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(button).performClick()
            toastShown("تم الاستيراد")
            // Polls, because the import writes to Room off the main thread.
            compose.runUntil { runBlocking { dao.customers() }.map { it.name }.sorted() == names }
        }
    }

    private fun answerPicker(action: String, uri: Uri) {
        // Takes the activity the screen started for a result, checks that it is the expected
        // picker, and returns the uri as the picked document.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun oldOperationsAndThenAllDataAreDeleted() {
        // One day in milliseconds, 86,400,000.
        val day = 24L * 60 * 60 * 1000
        openSettings()
        runBlocking {
            // 100 days back falls past the 90-day cut, so only this row goes, and the one stamped
            // now stays.
            dao.insertOperation(OperationEntity(ts = System.currentTimeMillis() - 100 * day, phone = "0933123456", units = 100.0, price = 106.0))
            dao.insertOperation(OperationEntity(ts = System.currentTimeMillis(), phone = "0933123456", units = 200.0, price = 212.0))
        }
        // Flips autoBackup to false, as checked just below.
        toggle("نسخة احتياطية تلقائية يومية")
        assertFalse(settings.autoBackup)
        compose.runUntil { compose.onAllNodesWithText("حذف العمليات الأقدم من 90 يوماً").fetchSemanticsNodes().isNotEmpty() }
        click("حذف العمليات الأقدم من 90 يوماً")
        compose.onNodeWithText("حذف").performClick()
        // The toast counts the rows removed, here 1.
        toastShown("تم حذف 1 عملية قديمة")
        assertEquals(listOf(200.0), runBlocking { dao.operations() }.map { it.units })
        // Wiping asks for confirmation, and the second button confirms it.
        click("مسح كل البيانات")
        compose.onNodeWithText("مسح الكل").performClick()
        toastShown("تم مسح كل البيانات")
        assertTrue(runBlocking { dao.operations() }.isEmpty())
    }

    @Test fun aboutShowsTheLastCrashWithCopyAndTheLicences() {
        openSettings()
        // Copies the error text read from last_crash.txt to the clipboard.
        click("نسخ نص الخطأ")
        toastShown("تم نسخ نص الخطأ")
        val clip = harness.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertTrue("IllegalStateException: boom" in clip.getItemAt(0).text)
        click("عرض")
        // While the dialog is open, the text shows twice: on the row and as the dialog's title.
        // Closing it leaves one.
        compose.onAllNodesWithText("تراخيص المصادر المفتوحة").assertCountEquals(2)
        compose.onNodeWithText("إغلاق").performClick()
        compose.onAllNodesWithText("تراخيص المصادر المفتوحة").assertCountEquals(1)
    }
}
