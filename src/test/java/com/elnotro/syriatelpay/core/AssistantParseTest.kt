/*
 * Checks the assistant's text parsing directly, with no UI: the built-in self-test report, single
 * queries parsed into an intent with its details, settings commands turned into key and value
 * pairs, numbers and names read from the user's chat turns, and answers built from saved notes.
 * Each query goes through parse, with an empty context, the current time and no history, so
 * results depend on the text alone.
 */
package com.elnotro.syriatelpay.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parser: its own self-test script, single lines, settings commands, the chat window readers and memory facts. */
class AssistantParseTest {
    /**
     * The current time is passed in, so relative periods such as today resolve against the moment
     * the test runs.
     */
    private fun parse(text: String) = parseAssistantQuery(text, AssistantContext(), System.currentTimeMillis(), emptyList())

    @Test fun selfTestScriptPasses() {
        val report = runAssistantSelfTest()
        // Counts report lines that start with ❌; the whole report is the failure message.
        assertEquals(report, 0, report.lines().count { it.startsWith("❌") })
    }

    @Test fun singleLines() {
        parse("كم رصيد سيريتل مسبق الدفع").let {
            assertEquals(Triple(AssistantIntent.BALANCE, Carrier.SYRIATEL, "UNITS"), Triple(it.intent, it.carrier, it.kind))
        }
        // Arabic-Indic digits are read as numbers: ٢٠٠ becomes 200.0 in old currency.
        parse("حول ٢٠٠ قديمة لابو محمد").let {
            assertEquals(AssistantIntent.PREPARE_TRANSFER, it.intent)
            assertEquals(200.0 to "OLD", it.transferAmount to it.transferCurrency)
        }
        // The international form is normalised to the local one: +963944123456 becomes 0944123456.
        assertEquals("0944123456", parse("شو حساب +963944123456").phone)
        assertEquals(AssistantIntent.SALES to "today", parse("قديش بعت اليوم").let { it.intent to it.period })
        // month names match whole words only: "حساب", "ابو" and "لمايا" hold no month
        assertTrue(parse("قديش بعت بشهر اب").dateLabel.startsWith("شهر آب"))
        // Passing the query as the message names which sentence wrongly got a date.
        listOf("شو حساب أبو محمد", "كم حولت لمايا").forEach { assertNull(it, parse(it).dateStart) }
    }

    @Test fun settingsCommands() {
        assertEquals("currency" to "NEW", parseSettingsCommand("خلي العملة جديدة"))
        assertEquals("currency" to "BOTH", parseSettingsCommand("اعرض العملة قديمة وجديدة"))
        assertEquals("section:mtn" to "false", parseSettingsCommand("اخفي قسم MTN"))
        assertEquals("section:postpaid" to "true", parseSettingsCommand("اظهر لاحق الدفع"))
        assertEquals("store_name" to "الأمل", parseSettingsCommand("غير اسم المحل الى الأمل"))
        // The trailing full stop is dropped from the value.
        assertEquals("owner_name" to "سليم", parseSettingsCommand("خلي اسمي سليم."))
        assertEquals("dark" to "true", parseSettingsCommand("الوضع الليلي"))
        assertNull(parseSettingsCommand("قديش بعت اليوم"))
        // A bare statement with no command verb is not a settings command.
        assertNull(parseSettingsCommand("اسمي سليم"))
        assertEquals(AssistantIntent.SETTINGS_COMMAND to "section:mtn", parse("اخفي قسم MTN").let { it.intent to it.settingKey })
    }

    @Test fun chatWindowReaders() {
        val turns = listOf(
            ChatTurn(true, "الزبون سامر عليه دين ٥٠٠ و١٠٠٠"), ChatTurn(false, "تمام 700"),
            ChatTurn(true, "وحول لأبو محمد الفين"),
        )
        // Only user turns count, so the assistant's 700 is left out. ٥٠٠ gives 500, ١٠٠٠ after the
        // conjunction gives 1000, and a number word gives 2000, in turn order.
        assertEquals(listOf(500.0, 1000.0, 2000.0), windowUserNumbers(turns))
        assertEquals(listOf("سامر", "أبو محمد"), windowNames(turns))
    }

    @Test fun operationCommandsKeepNegationsAndNames() {
        // The negation turns the mark into FAILED instead of a success.
        assertEquals("FAILED", parse("علم العملية غير ناجحة").appAction?.mark)
        assertEquals("DEBT", parse("علم العملية 2 غير مدفوعة").appAction?.mark)
        assertEquals(false, parse("سجل عملية لنور الدين سعر 5000").appAction?.debt)
    }

    @Test fun factsFromNotesKeepTheirMeaning() {
        fun answer(question: String, note: String) = answerFactQuestion(question, listOf(note))
        // A note that negates a liking, or that is about something else, is not used as an answer;
        // the fixed reply for a missing fact comes back instead.
        assertEquals("ما عندي تفضيلات محفوظة عنك بعد.", answer("شو بحب", "ما بحب القهوة"))
        assertEquals("لسا ما قلتلي اسمك. شو اسمك؟", answer("شو اسمي", "أنا ساكن بحلب"))
        assertEquals("لسا ما بعرف اسم محلك. فيك تدخله من الإعدادات أو تقلي ياه.", answer("شو اسم محلي", "محلي بيفتح الصبح بكير"))
        assertEquals("ابو محمد بيدفع عادةً يوم الخميس.", answer("ايمت بيدفع ابو محمد", "ابو محمد بيدفع يوم الخميس دفعة واحدة"))
        // a word that begins with the conjunction's letter is no new clause
        assertEquals("لون سيارتي وردي.", answer("شو لون سيارتي", "سيارتي وردي"))
        // The answer is rebuilt in a fixed pattern, and the colour comes back with its hamza
        // added.
        assertEquals("لون سيارة وليد أحمر.", answer("شو لون سيارة وليد", "سيارة وليد لونها احمر"))
    }
}
