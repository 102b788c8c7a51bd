/*
 * Drives MainActivity under Robolectric through the shell's jobs and the start-up lock, as a user
 * would: each test clicks by the Arabic text on screen and then checks both the screen and what
 * the app kept, through Settings, files in filesDir, the clipboard and Robolectric shadows. Each
 * class wraps the compose rule in an AppHarness rule, so the settings and files it seeds exist
 * before the activity starts. Wherever the app answers later (a biometric prompt, a call reply, a
 * backup write), the tests wait with runUntil, and they use shows for checks that must not throw
 * when the text is absent.
 */
package com.elnotro.syriatelpay

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Getters, not stored values: each access asks ApplicationProvider again, so the helpers below
 * always use the context of the test now running.
 */
private val app get() = ApplicationProvider.getApplicationContext<Application>()
private val backups get() = File(app.filesDir, "backups")
/**
 * Recomputed on every access from the current date. Locale.US keeps the yyyyMMdd digits ASCII
 * whatever the default locale is, so the name matches the file the launch backup writes.
 */
private val todaysBackup get() = File(backups, "backup-${SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())}.json")

/** The shell's jobs (hidden money and PIN, phone permission, crash report, web migration, daily backup), each run in the app as a user runs it. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    // Not a @Rule by itself: it runs only inside the chain below, so the activity launches after
    // the harness has finished its setup.
    private val compose = createAndroidComposeRule<MainActivity>()
    // The outer rule runs first. The block's settings and the seeded backup files are therefore in
    // place before createAndroidComposeRule starts MainActivity.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppHarness {
        confirmBeforeSend = false
        // eight backups of earlier days: the launch backup keeps the newest seven files
        backups.mkdirs()
        (1..8).forEach { File(backups, "backup-2024010$it.json").apply { writeText("{}"); setLastModified(it * 1000L) } }
    }).around(compose)

    // Returns false rather than failing when no node has this text, which suits both negative
    // checks and runUntil conditions.
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The first PIN goes to the first entry field and any further PIN to the repeat field. Text
    // replacement overwrites an earlier attempt, so the same fields can be reused after an error.
    private fun enterPin(vararg pins: String) = pins.forEachIndexed { i, p ->
        compose.onAllNodesWithText(if (i == 0) "رمز PIN" else "أعد إدخال الرمز").onFirst().performTextReplacement(p)
    }

    @Test fun hideMoneyAsksThePinToShowItAgain() {
        compose.waitForShell()
        // Hides the amounts first, then opens the categories screen, where a cost shows masked.
        compose.onNodeWithText("إخفاء").performClick()
        compose.onNodeWithText("الفئات").performClick()
        assertTrue(shows("كلفة ••••"))
        // no PIN yet: a new one, twice
        compose.onNodeWithText("إظهار").performClick()
        // Two different PINs: the app must refuse and keep the amounts hidden.
        enterPin("1234", "1243")
        compose.onNodeWithText("تأكيد").performClick()
        compose.onNodeWithText("الرمزان غير متطابقين").assertIsDisplayed()
        enterPin("1234", "1234")
        compose.onNodeWithText("تأكيد").performClick()
        assertFalse(shows("كلفة ••••"))
        // A fresh Settings reads what the dialog stored, so this checks persistence and not only
        // the screen.
        assertEquals("1234", Settings(app).pin)
        // hidden again: the stored PIN is asked (a wrong one is refused), or the fingerprint
        compose.onNodeWithText("إخفاء").performClick()
        compose.onNodeWithText("إظهار").performClick()
        enterPin("9999")
        compose.onNodeWithText("تأكيد").performClick()
        compose.onNodeWithText("رمز PIN غير صحيح").assertIsDisplayed()
        compose.onNodeWithText("استخدام البصمة / الوجه").performClick()
        // The prompt appears only after the click has been handled, so the test waits for
        // Robolectric to hold a current session before approving it.
        compose.runUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.runUntil { !shows("كلفة ••••") }
        assertFalse(shows("إظهار الأرصدة"))
        // The unhidden state is persisted as well, not just shown.
        assertFalse(Settings(app).hideMoney)
    }

    @Test fun callPermissionIsAskedThenTheInquiryRuns_blockedShowsHelp() {
        compose.waitForShell()
        // Denied before the click, so the app has to request the permission instead of dialling at
        // once.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        compose.onNodeWithText("الرئيسية").performClick()
        compose.onNodeWithText("الرصيد").performClick()
        compose.onNodeWithText("سيرياتل").performClick()
        // Robolectric shows no system dialog; it records the request, and the test answers it by
        // hand with the same request code.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        // granted: the balance inquiry goes on and its reply shows
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The reply arrives after the inquiry runs, so the test waits for the text instead of
        // asserting it straight away.
        compose.runUntil { shows("رصيدك الحالي 50000 وحدة.") }
        compose.onNodeWithText("حسناً").performClick()
        // refused with "don't ask again": the help dialog, whose button opens the app's settings
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        compose.onNodeWithText("الرصيد").performClick()
        compose.onNodeWithText("MTN").performClick()
        val again = shadowOf(compose.activity).lastRequestedPermission
        // Only this denied result leads to the help dialog; the test checks both of its buttons.
        compose.activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.onNodeWithText("إذن الهاتف مطلوب").assertIsDisplayed()
        compose.onNodeWithText("ليس الآن").assertIsDisplayed()
        compose.onNodeWithText("فتح الإعدادات").performClick()
        // The settings screen is only recorded as the next started activity. The dialog must also
        // close.
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertFalse(shows("إذن الهاتف مطلوب"))
    }

    @Test fun crashReportShowsInSettingsAboutWithCopy() {
        // An uncaught throw on another thread reaches the process's default handler. join makes
        // the report file exist before the settings screen is opened and reads it.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        compose.waitForShell()
        compose.onAllNodesWithText("الإعدادات").onFirst().performClick()
        // The copy button sits low in the settings list, so the list is scrolled to it before the
        // trace text is looked for.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("\u0646\u0633\u062E \u0646\u0635 \u0627\u0644\u062E\u0637\u0623"))
        assertTrue(compose.onAllNodesWithText("IllegalStateException: boom", substring = true).fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("\u0646\u0633\u062E \u0646\u0635 \u0627\u0644\u062E\u0637\u0623").performClick()
        // HawwelhaApp's handler wrote the time, then the trace; the copy takes all of it
        val report = File(app.filesDir, "last_crash.txt").readText()
        // Passing the report as the message shows the whole file if the check fails. The first
        // line must parse as a positive number and the trace must follow.
        assertTrue(report, report.lines()[0].toLong() > 0 && "IllegalStateException: boom" in report)
        // The clipboard must hold the file exactly, the time line included.
        assertEquals(report, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun webMigrationAtFirstLaunch() {
        compose.waitForShell()
        // no page data under Robolectric: the watchdog marked it done, so it never runs again
        assertTrue(Settings(app).migrationDone)
        // Shaped like the web page's storage: user_logs, customers and v_db hold JSON encoded
        // again as strings, hence the escaped quotes, while the password, distributor code and
        // theme are plain values.
        val old = """{"user_logs":"[{\"name\":\"أبو سامي\",\"tel\":\"0933123456\",\"p\":5000,\"u\":4000,\"date\":\"2023-01-02\",\"time\":\"10:00\"}]",
            "customers":"[{\"name\":\"سامر\",\"tel\":\"0944123456\"}]","v_db":"{\"5000\":4000}",
            "settings_password":"2468","settings_distributor_code":"1357","theme":"dark"}"""
        // runBlocking because the migration is a suspend call; true means the data was applied.
        assertTrue(runBlocking { compose.appState().applyLocalStorageMigration(old) })
        compose.onNodeWithText("السجل").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("أبو سامي"))
        compose.onNodeWithText("العملاء").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("سامر"))
        // The v_db entry's value 4000 must become the units of exactly one Syriatel UNITS
        // category. The list is compared whole, so a duplicate or a missing category fails too.
        compose.runUntil { compose.appState().categories.value.filter { it.carrier == "SYRIATEL" && it.kind == "UNITS" }.map { it.units } == listOf(4000.0) }
        val s = Settings(app)
        // The old password and distributor code land as Syriatel secrets under the keys pass and
        // dist.
        assertEquals("2468" to "1357", s.secret("SYRIATEL", "pass") to s.secret("SYRIATEL", "dist"))
        assertTrue(s.darkMode)
        // only into an empty store: a second run changes nothing
        assertFalse(runBlocking { compose.appState().applyLocalStorageMigration(old.replace("2468", "1111")) })
        assertEquals("2468", s.secret("SYRIATEL", "pass"))
    }

    @Test fun dailyBackupAtLaunchAndAfterATransfer() {
        compose.waitForShell()
        // Eight seeded files plus today's make nine. Trimming to seven drops the two oldest;
        // whether by name or by the set modification times, file 1 is the oldest.
        compose.runUntil { todaysBackup.exists() && backups.listFiles()!!.size == 7 }
        assertFalse(File(backups, "backup-20240101.json").exists())
        // The launch backup comes before any transfer, so the number typed below is not in it yet.
        assertFalse("0933123456" in todaysBackup.readText())
        // Deleted, so its reappearance can only come from a write after the transfer.
        todaysBackup.delete()
        compose.onNodeWithText("رقم الموبايل / الزبون").performTextInput("0933123456")
        compose.onNodeWithText("الرصيد (ل.س قديمة)").performTextInput("1000")
        // the plan is made before the send
        compose.runUntil { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("المجموع: 1,000 وحدة")) }.isSuccess }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("تنفيذ التحويل"))
        // through its click action: a toast may sit over the button's centre
        compose.onNodeWithText("تنفيذ التحويل").performSemanticsAction(SemanticsActions.OnClick)
        // written again after the transfer (its operations come from the log's flow, which may not
        // have delivered this transfer yet)
        compose.runUntil(60_000) { todaysBackup.exists() }
    }
}

/** With a PIN stored and the lock on, the app asks for the PIN before the shell shows. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A stored PIN plus the lock flag, set before launch, make the lock screen the first thing
     * shown.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppHarness { pin = "1234"; lockEnabled = true }).around(compose)

    @Test fun asksThePinAtStart() {
        compose.waitForShell()
        compose.onNodeWithText("التطبيق مقفل").assertIsDisplayed()
        // The transfer button must not exist behind the lock, not just be hidden.
        compose.onNodeWithText("تنفيذ التحويل").assertDoesNotExist()
        compose.onNodeWithText("رمز PIN").performTextInput("4321")
        compose.onNodeWithText("فتح").performClick()
        compose.onNodeWithText("رمز PIN غير صحيح").assertIsDisplayed()
        // The wrong PIN is replaced, not appended to.
        compose.onNodeWithText("رمز PIN").performTextReplacement("1234")
        compose.onNodeWithText("فتح").performClick()
        compose.onNodeWithText("تنفيذ التحويل").assertIsDisplayed()
    }
}
