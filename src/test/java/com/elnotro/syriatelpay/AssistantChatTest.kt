package com.elnotro.syriatelpay

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.elnotro.syriatelpay.core.BrainIndex
import com.elnotro.syriatelpay.data.AppDb
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The assistant by use: opened from the top bar, a chat turn answered from the log, a message copied,
 * and a transfer by chat through its confirm card, the carrier stand-in and the log. Before the start the
 * log holds two sales of today (Syriatel 1000 bought at 900, MTN 2000 bought at 1800) and one customer.
 */
@RunWith(RobolectricTestRunner::class)
class AssistantChatTest {
    private val harness = AppHarness {
        BrainIndex.load("") // MainActivity loads the phrase index again at its start
        val now = System.currentTimeMillis()
        runBlocking {
            AppDb.get(ApplicationProvider.getApplicationContext()).dao().apply {
                insertCustomer(CustomerEntity(name = "أبو محمد الحلبي", tel = "0931111111"))
                insertOperation(OperationEntity(ts = now, carrier = "SYRIATEL", phone = "0931111111", units = 1000.0, price = 1000.0, cost = 900.0))
                insertOperation(OperationEntity(ts = now, carrier = "MTN", phone = "0942222222", units = 2000.0, price = 2000.0, cost = 1800.0))
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private fun waitFor(text: String) =
        compose.runUntil(60_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun say(text: String) {
        compose.onNode(hasSetTextAction() and hasText("اسأل حوّلي…")).performTextInput(text)
        compose.onNodeWithText("إرسال").performClick()
    }

    private fun openAssistant() {
        compose.waitForShell()
        compose.onNodeWithText("المساعد").performClick()
        waitFor("حوّلي — المساعد")
    }

    @Test fun aChatTurnAnswersTodaysProfitAndAMessageCopies() {
        openAssistant()
        say("شو ربحي اليوم؟")
        waitFor("ربحك اليوم: 300")
        compose.onAllNodesWithText("نسخ").onLast().performClick()
        waitFor("اننسخت الرسالة")
        val clip = harness.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("ربحك اليوم: 300"))
        // the phrase index MainActivity loaded answers a phrasing no keyword rule knows
        assertTrue(BrainIndex.loaded)
        say("مين لازم يدفعلي")
        waitFor("ما حدا عليه دين")
    }

    @Test fun aChatTransferGoesThroughTheConfirmCardAndLogsOneOperation() {
        openAssistant()
        say("حول 1200 لابو محمد")
        waitFor("تأكيد تحويل — سيرياتل مسبق الدفع")
        compose.onNodeWithText("نفّذ").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("تم التحويل بنجاح لـأبو محمد الحلبي")
        val ops = runBlocking { AppDb.get(harness.app).dao().operations() }
        assertEquals(3, ops.size)
        ops.single { it.note == "عبر حوّلي AI" }.let {
            assertEquals(listOf("0931111111", "SUCCESS", "1200.0"), listOf(it.phone, it.status, it.price.toString()))
        }
    }
}
