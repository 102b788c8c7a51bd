package com.elnotro.syriatelpay.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

/** The windows of the parser's periods, the day/hour/buyer groups the answers rest on, and the phrase index. */
class AssistantStatsTest {
    private val zone = ZoneId.systemDefault()
    private fun ms(y: Int, m: Int, d: Int, h: Int = 0) = LocalDate.of(y, m, d).atTime(h, 0).atZone(zone).toInstant().toEpochMilli()
    private fun op(ts: Long?, price: Double, phone: String = "0931111111", failed: Boolean = false) =
        OpLite(ts, price, price, false, failed, phone, "")

    @Test fun periodsTheParserGivesHaveTheirWindows() {
        val now = ms(2024, 3, 10, 12)
        assertEquals(ms(2024, 3, 8) to ms(2024, 3, 9), periodRange("day_before", now))
        assertEquals(ms(2024, 2, 26) to ms(2024, 3, 4), periodRange("last_week", now))
        assertEquals(ms(2024, 2, 1) to ms(2024, 3, 1), periodRange("last_month", now))
        // a date window wins over the period
        val q = AssistantQuery(AssistantIntent.SALES, "date", null, null, dateStart = 5L, dateEnd = 9L)
        assertEquals(5L to 9L, q.window(now))
    }

    @Test fun daysHoursAndBuyersCountOnlySuccessfulDatedSales() {
        val ops = listOf(
            op(ms(2024, 3, 9, 10), 100.0), op(ms(2024, 3, 9, 18), 50.0, "0942222222"), op(ms(2024, 3, 10, 10), 300.0),
            op(ms(2024, 3, 10, 11), 900.0, failed = true), op(null, 70.0, "0942222222"),
            op(ms(2024, 3, 10, 18), 20.0, "0942222222"),
        )
        assertEquals(listOf(Triple(LocalDate.of(2024, 3, 9), 150.0, 2), Triple(LocalDate.of(2024, 3, 10), 320.0, 2)), salesByDay(ops))
        assertEquals(listOf(Triple(10, 400.0, 2), Triple(18, 70.0, 2)), salesByHour(ops))
        assertEquals("0931111111", topBuyers(ops, byCount = false, n = 5).first().first)
        // by count the undated sale counts too: three sales against two
        assertEquals(listOf("0942222222" to 3, "0931111111" to 2), topBuyers(ops, byCount = true, n = 5).map { it.first to it.third })
        assertEquals(1, topBuyers(ops, byCount = true, n = 1).size)
    }

    @Test fun phraseIndexFromTheAssetFeedsTheParser() {
        BrainIndex.load(File("src/main/assets/assistant_brain.txt").readText())
        assertTrue(BrainIndex.phraseCount >= 5)
        // no keyword rule knows this phrasing: the index's P| line answers it
        assertEquals(AssistantIntent.DEBTS,
            parseAssistantQuery("مين لازم يدفعلي", AssistantContext(), System.currentTimeMillis(), emptyList()).intent)
        assertEquals("محمد", BrainIndex.nameCanonical("حمودي"))
        assertEquals("ربح", BrainIndex.synonymCanonical("غله"))
        assertTrue(fuzzyNameScore("محمد الحلبي", "حمودي") >= 45)
        // the built-in corpus: an exact phrase, and a longer text holding one
        assertEquals(AssistantIntent.OPEN_CUSTOMERS, scoreIntentConcepts("وريني الزباين"))
        assertEquals(AssistantIntent.TOP_CUSTOMERS, scoreIntentConcepts("بدي اعرف مين احسن زبون هلق"))
    }
}
