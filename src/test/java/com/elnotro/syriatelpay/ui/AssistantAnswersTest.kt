/*
 * Runs the Arabic assistant on fixed data: each question is parsed by
 * AssistantConversation.handle, answered by AppState.assistantAnswer from the customers,
 * operations and payments flows, and the reply is noted back into the conversation. The one
 * conversation object carries context between asks (last turns, customer name, pending phone,
 * chosen carrier), so within a test the questions depend on their order, and fresh() starts over
 * where no carried context is wanted. setUp inserts customers, a payment and five operations timed
 * relative to the fixed "now", and waits until every flow shows them before any test asks.
 */
package com.elnotro.syriatelpay.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.elnotro.syriatelpay.core.AssistantConversation
import com.elnotro.syriatelpay.core.Carrier
import com.elnotro.syriatelpay.core.CurrencyScale
import com.elnotro.syriatelpay.data.CustomerEntity
import com.elnotro.syriatelpay.data.OperationEntity
import com.elnotro.syriatelpay.data.PaymentEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneId

/**
 * The answer engine on known data, one test per group of intents. "Now" is 15/05/2024 12:00; the log holds
 * two sales today (Syriatel 1000 on debt, MTN 2000), one yesterday (500), a failed one the day before and
 * one last month (MTN 3000); أبو محمد opened at 100 and paid 500, so he owes 600.
 */
@RunWith(RobolectricTestRunner::class)
class AssistantAnswersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Times are built in the system zone, the same one AppState's date and time strings use, so
     * at() lands on the days the answers count.
     */
    private val zone = ZoneId.systemDefault()
    /**
     * Noon today: after both of today's sales at 10:00 and 11:00.
     */
    private val now = at(0, 12)
    private lateinit var s: AppState
    private var conv = AssistantConversation()

    /**
     * Epoch millis for 15/05/2024 minus daysAgo at hour:00; at(1, 18) is 14/05/2024 18:00 and
     * at(25, 15) falls on 20/04/2024, last month.
     */
    private fun at(daysAgo: Long, hour: Int) =
        LocalDate.of(2024, 5, 15).minusDays(daysAgo).atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()

    /**
     * units equal price and cost is 90% of it, so each sale's profit is a tenth of its price;
     * dateStr and timeStr come from AppState so the stored strings match its own format. s must be
     * assigned before this runs.
     */
    private fun op(ts: Long, carrier: String, phone: String, name: String, price: Double, debt: Boolean = false, failed: Boolean = false) =
        OperationEntity(ts = ts, dateStr = s.dateStr(ts), timeStr = s.timeStr(ts), carrier = carrier, phone = phone, name = name,
            units = price, price = price, cost = price * 0.9, debt = debt, failed = failed)

    @Before fun setUp() {
        resetDb(app)
        s = AppState(app, scope)
        runBlocking {
            s.seedIfNeeded()
            // His balance is 100 opening + 1000 sold on debt − 500 paid = 600; the failed 700 and
            // the non-debt 500 do not count.
            val id = s.dao.insertCustomer(CustomerEntity(name = "أبو محمد الحلبي", tel = "0931111111", openingBalance = 100.0))
            s.dao.insertCustomer(CustomerEntity(name = "سامر خالد", tel = "0942222222"))
            s.dao.insertPayment(PaymentEntity(customerId = id, amount = 500.0))
            listOf(
                op(at(0, 10), "SYRIATEL", "0931111111", "أبو محمد الحلبي", 1000.0, debt = true),
                op(at(0, 11), "MTN", "0942222222", "سامر خالد", 2000.0),
                op(at(1, 18), "SYRIATEL", "0931111111", "أبو محمد الحلبي", 500.0),
                op(at(2, 9), "SYRIATEL", "0931111111", "أبو محمد الحلبي", 700.0, failed = true),
                op(at(25, 15), "MTN", "0942222222", "سامر خالد", 3000.0),
            ).forEach { s.dao.insertOperation(it) }
        }
        // Every flow must show the inserted rows, since the answers are computed from the flow
        // values and not from the DAO.
        idleUntil { s.operations.value.size == 5 && s.customers.value.size == 2 && s.payments.value.size == 1 && s.categories.value.isNotEmpty() && s.profiles.value.isNotEmpty() }
    }

    @After fun tearDown() {
        scope.cancel()
        resetDb(app)
    }

    /**
     * The last turns are read before handle processes this question, so the answer gets the
     * history as it stood before it.
     */
    private fun ask(text: String): AssistantReply {
        val turns = conv.context.lastTurns
        // handle resolves customer names through AppState, so names in questions are matched
        // against the inserted customers.
        val q = conv.handle(text, now, s::resolveAssistantCustomer)
        return runBlocking { s.assistantAnswer(q, text, turns, conv, now, s.customers.value, s.operations.value, s.payments.value) }
            .also { conv.noteAssistantReply(it.text) }
    }

    /**
     * Each part must appear in the reply; a failure message shows the question and the whole
     * reply.
     */
    private fun assertSays(text: String, vararg parts: String) = ask(text).text.let { reply ->
        parts.forEach { assertTrue("«$text» → $reply", reply.contains(it)) }
    }

    /**
     * A new conversation drops any customer, carrier or operation carried over from earlier
     * questions.
     */
    private fun fresh(text: String): AssistantReply { conv = AssistantConversation(); return ask(text) }

    @Test fun moneyOverPeriodsCarriersAndKinds() {
        // 300 is a tenth of today's 1000 + 2000 from its two successful sales.
        assertSays("شو ربحي اليوم", "300", "من 2 عملية")
        assertSays("قديش بعت مبارح", "500 ل.س", "من 1 عملية")
        // The only operation two days back is the failed 700, so no successful sales and one
        // failed one.
        assertSays("كم عملية عملت اول مبارح", "ما في عمليات ناجحة", "1 عملية فاشلة")
        assertSays("قديش بعت الشهر الماضي", "3,000")
        // May holds 1000 + 2000 + 500 = 3500 in successful sales, 1000 of them on debt.
        assertSays("قديش بعت هالشهر", "3,500", "منها 1,000")
        // a named carrier stays for the next questions
        assertSays("شو ربحي اليوم ام تي ان", "200", "MTN")
        assertSays("والمبارح؟", "ما في مبيعات مبارح — MTN")
    }

    @Test fun customersDebtsAndRankings() {
        assertSays("مين عليه دين", "أبو محمد الحلبي: 600")
        // His two counted operations are 1000 and 500; the failed 700 is left out of the 1,500.
        assertSays("شو حساب ابو محمد", "عليه 600", "عملياته: 2 بمجموع 1,500")
        assertEquals("أبو محمد الحلبي", conv.context.customerName)
        // سامر bought 2000 + 3000 = 5000.
        assertTrue(fresh("احسن زبون").text.contains("1. سامر خالد: 5,000"))
        assertSays("قايمة زبايني", "عندك 2 زبون")
    }

    @Test fun daysHoursAndOverview() {
        // Today's 1000 + 2000 make the best day.
        assertTrue(fresh("احسن يوم").text.contains("يوم الأربعاء 15/05/2024: 3,000"))
        // The 13th has only the failed sale, so the 14th with its 500 is the worst day with sales
        // this month.
        assertSays("اسوا يوم هالشهر", "يوم الثلاثاء 14/05/2024: 500")
        assertSays("اكتر ساعه بيع هالشهر", "من 11:00")
        assertSays("اخر يوم بعت", "يوم الأربعاء 15/05/2024")
        // The last sale was at 11:00 and "now" is 12:00.
        assertSays("من ايمت ما بعت", "1 ساعة")
        assertSays("شو وضعي", "اليوم: 3,000", "منهم 1 عليهم دين")
    }

    @Test fun operationsAndAppActions() {
        // Numbering runs from the newest: the 11:00 sale to سامر is 1 of 5, the failed one counted
        // among the five.
        assertSays("اخر عمليه", "العملية 1 من 5", "سامر خالد")
        // The follow-up moves one step back from the operation in context.
        assertSays("واللي قبلها", "العملية 2 من 5", "أبو محمد")
        assertSays("اول عمليه", "العملية 5 من 5")

        assertSays("علم العمليه فاشله", "فاشلة")
        idleUntil { s.operations.value.first().failed }
        // A delete request comes back as a confirmation carrying the entity: operation 2 is
        // today's 1000 sale, and the list still holds five rows.
        val second = ask("احذف عمليه 2").confirmDelete as OperationEntity
        assertEquals(1000.0, second.price, 0.0)
        assertEquals(5, s.operations.value.size)

        assertSays("اضف زبون اسمه رامي رقمه 0933333333", "ضفت الزبون رامي")
        // Each command is awaited in the flows before the next question, which finds the customer
        // by the new name.
        idleUntil { s.customers.value.size == 3 }
        assertSays("عدل اسم الزبون رامي الى رامي علي", "رامي علي")
        idleUntil { s.customers.value.any { it.name == "رامي علي" } }
        // Price 5000 and units 4500 are stored separately, and the new operation gets رامي علي's
        // number.
        assertSays("سجل عمليه لرامي علي سعر 5000 رصيد 4500", "4,500 وحدة", "5,000")
        idleUntil { s.operations.value.any { it.phone == "0933333333" && it.price == 5000.0 && it.units == 4500.0 } }
    }

    @Test fun settingsCommandsMemoryFactsAndConversation() {
        assertSays("خلي العملة جديدة", "جديدة")
        // Setting commands act on AppState and Settings at once, checked after each ask.
        assertEquals(CurrencyScale.NEW, s.currencyScale)
        ask("اخفي قسم MTN")
        assertFalse(s.showSection("mtn"))
        ask("خلي اسمي سليم")
        assertEquals("سليم", s.ownerName)
        ask("الوضع الليلي")
        assertTrue(s.dark && s.settings.darkMode)
        ask("اخفاء الارباح")
        assertTrue(s.hideMoney)

        assertSays("تذكر ان ابو محمد بيدفع يوم الخميس", "حفظتها")
        assertSays("ايمت بيدفع ابو محمد", "الخميس")
        assertSays("شو قلتلك عن ابو محمد", "الخميس")
        assertSays("شو اسمي", "سليم")
        // With the name cleared, the same question asks for it instead of answering.
        s.updateOwnerName("")
        assertTrue(ask("شو اسمي").nameAsk)

        // The two numbers mentioned here are what the next question sums to 1,500.
        ask("عندي دين 500 و1000")
        assertSays("اجمع الارقام اللي ذكرتها فوق", "= 1,500")
    }

    @Test fun smallTalkHelpNavigationAndSelfTest() {
        assertSays("مرحبا", "حوّلي")
        assertSays("شو بتقدر تعمل", "حول 200")
        assertEquals("log", ask("افتح السجل").navigate)
        // The self-test reply starts with 🧪 and shows no ❌ mark.
        ask("اختبر نفسك").text.let { assertTrue(it, it.startsWith("🧪") && !it.contains("❌")) }
        assertSays("قديش بعت اليوم", "3,000")
        // The "why" follow-up explains the previous answer.
        assertSays("ليش", "جمعت العمليات الناجحة")
        assertSays("بلابلا كذا", "ما فهمت عليك")
    }

    @Test fun transfersInquiriesBalancesAndCategories() {
        // The transfer is resolved to the customer's number and the Syriatel prepaid profile, and
        // the number is kept as the pending phone.
        val t = ask("حول 200 لابو محمد").transfer!!
        assertEquals(PendingTransfer("سيرياتل مسبق الدفع", "أبو محمد الحلبي", "0931111111", 200.0, "UNITS", "PRICE"), t)
        assertEquals("0931111111", conv.context.pendingPhone)
        assertEquals(Triple("SYRIATEL", "UNITS", "سيرياتل مسبق الدفع"), ask("اكشف رصيدي سيريتل").runBalance)
        // With no carrier named, the balance inquiry offers both carriers to choose from.
        assertEquals(2, fresh("اكشف رصيدي").balanceChoices?.size)
        // An inquiry by operation number with no carrier names both carriers and the number 123.
        fresh("استعلم عن تحويله رقم 123").let { assertEquals(listOf(Carrier.SYRIATEL, Carrier.MTN) to 123, it.opCarriers to it.opNumber) }
        s.settings.setBalance("SYRIATEL", "UNITS", 27500.0)
        assertSays("كم رصيدي سيريتل", "27,500")
        // A bare amount is taken up from the context set by the questions before it.
        assertSays("5000", "بيوصله 5,000 وحدة")
        // A pasted transfer confirmation message is read for its outcome and the remaining 2000.
        assertSays("تم تحويل 500 وحدة إلى الرقم 0931111111 بنجاح. رصيدك الحالي 2000 وحدة.", "نجاح", "2,000")
        assertSays("فئات سيريتل", "• 250 وحدة")
    }
}
