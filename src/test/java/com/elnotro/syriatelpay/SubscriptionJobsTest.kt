/*
 * Runs the subscription flows through MainActivity: the settings card with its trial count and
 * device code, the sync at launch, activation errors, and the end of the trial. The harness seeds
 * a trial state with one transfer left and serves requests; tests check its recorded devices
 * alongside the stored Settings. Most steps first wait for the launch sync, then scroll to a
 * button, click it, and wait for the toast to appear and go, so that it does not cover the next
 * button.
 */
package com.elnotro.syriatelpay

import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings.Secure
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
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
import com.elnotro.syriatelpay.core.SubState
import com.elnotro.syriatelpay.core.SubStatus
import com.elnotro.syriatelpay.core.deviceCodeFromAndroidId
import com.elnotro.syriatelpay.core.isUsableAndroidId
import com.elnotro.syriatelpay.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The subscription jobs, through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionJobsTest {
    /**
     * Kept as a field so tests can reach its app context and its server's records.
     */
    private val harness = AppHarness {
        confirmBeforeSend = false
        // one trial transfer left
        subStateJson = SubState(SubStatus.TRIAL, trialUsed = 4).toJson()
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * A getter: each read builds a new Settings and so sees what the app stored most recently.
     */
    private val settings get() = Settings(harness.app)

    private fun shown(text: String) =
        compose.runUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Starts, waits for the launch sync to have stored the server's config, opens the subscription card. */
    private fun openCard() {
        compose.waitForShell()
        // The card's contents depend on the synced config, so the test waits until the config is
        // stored and a sync time is recorded.
        compose.runUntil { settings.subConfigJson != null && settings.subLastSyncMs > 0 }
        compose.onAllNodesWithText("الإعدادات").onFirst().performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("رمز الجهاز"))
    }

    private fun click(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        // onLast picks the last node with this text when it shows more than once; scrolling it
        // into view first lets the click land on it.
        compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Waits for the toast, then for it to go (it would cover the buttons at the bottom); [stays]: the card's own line. */
    private fun toast(text: String, stays: Int = 0) {
        // First waits for one more match than stays (the toast is up), then for exactly stays. For
        // example, stays = 1 waits for 2 matches, then 1, because the card keeps its own line with
        // the same text.
        compose.runUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == stays + 1 }
        compose.runUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == stays }
    }

    @Test fun theCardShowsTheTrialAndTheDeviceCodeWithCopyShareAndWhatsapp() {
        openCard()
        compose.onNodeWithText("الفترة التجريبية").assertIsDisplayed()
        compose.onNodeWithText("1 من 5").assertExists()
        compose.onNodeWithText("50,000 ل.س • شهر واحد").assertExists()
        val id = Secure.getString(harness.app.contentResolver, Secure.ANDROID_ID)
        // Mirrors the choice made for the device code: the Android ID when it is usable, otherwise
        // the stored fallback seed.
        val code = deviceCodeFromAndroidId(if (isUsableAndroidId(id)) id else settings.deviceFallbackSeed())
        compose.onNodeWithText(code).assertExists()

        click("نسخ الرمز")
        toast("تم نسخ رمز الجهاز")
        assertEquals(code, harness.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("مشاركة")
        // A share chooser wraps the real intent in EXTRA_INTENT, so the code is looked for in the
        // inner intent's text.
        val share = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(code in share.getStringExtra(Intent.EXTRA_TEXT)!!)
        click("إرسال الرمز للمالك عبر واتساب")
        val wa = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, wa.action)
        assertTrue(wa.dataString!!, wa.dataString!!.startsWith("https://wa.me/963900000000?text="))
    }

    @Test fun launchSyncRegistersAndMergesCategoriesThenRefreshAsksTheStatus() {
        openCard()
        // The launch sync registered exactly one device.
        assertEquals(1, harness.server.devices.size)
        compose.runUntil { settings.subCategoriesVersion == 3 }
        val synced = settings.subLastSyncMs
        // Lets the clock move forward, so the refresh's sync time can be strictly greater.
        Thread.sleep(5)
        click("تحديث الحالة")
        shown("تم تحديث حالة الاشتراك")
        assertTrue(settings.subLastSyncMs > synced)
        // A refresh asks for the status without registering the device a second time.
        assertEquals(1, harness.server.devices.size)
    }

    @Test fun activationIsRefusedWithTheReason() {
        openCard()
        // "0912" is too short for a phone number; the app refuses it before any request is made.
        compose.onNodeWithText("رقم هاتفك").performTextInput("0912")
        compose.onNodeWithText("كود التفعيل").performTextInput("abcd 1234")
        click("تفعيل الاشتراك")
        toast("أدخل رقم هاتف سوري صحيح", stays = 1)
        compose.onNodeWithText("رقم هاتفك").performTextReplacement("0933123456")
        click("تفعيل الاشتراك")
        // The phone number is now valid but the server refuses the code, and the phone is not
        // stored.
        toast("كود التفعيل غير صحيح. تأكد من الكود وحاول مرة أخرى.", stays = 1)
        assertEquals("", settings.subPhone)
        // offline: nothing listens on the base URL any more
        System.setProperty("subscription.baseUrl", "http://127.0.0.1:1")
        click("تفعيل الاشتراك")
        shown("لا يوجد اتصال بالإنترنت. تحقق من الاتصال وحاول مرة أخرى.")
        compose.onNodeWithText("الفترة التجريبية").assertExists()
    }

    @Test fun theLastTrialTransferGoesThroughThenTheLockSendsToTheSubscription() {
        compose.waitForShell()
        compose.onNodeWithText("رقم الموبايل / الزبون").performTextInput("0933123456")
        compose.onNodeWithText("الرصيد (ل.س قديمة)").performTextInput("1000")
        click("تنفيذ التحويل")
        shown("تم التحويل")
        // The fifth trial transfer is recorded in the stored state.
        assertEquals(5, SubState.fromJson(settings.subStateJson).trialUsed)
        compose.onNodeWithText("حسناً").performClick()

        click("تنفيذ التحويل")
        // A sixth transfer is blocked by the end of the trial, and the dialog leads to the
        // subscription settings.
        shown("انتهت التحويلات التجريبية")
        compose.onNodeWithText("فتح إعدادات الاشتراك").performClick()
        compose.waitForIdle()
        // scrolled to the subscription section
        compose.onNodeWithText("انتهت الفترة التجريبية").assertIsDisplayed()
    }
}
