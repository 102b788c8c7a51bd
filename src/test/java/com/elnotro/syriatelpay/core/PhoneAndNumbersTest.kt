/*
 * Checks Syrian phone normalization and validation, carrier lookup by prefix, and parseNum. It
 * also covers the fmt and fmtCompact display formats, conversion between the old and new money
 * scales, and turning Arabic number words into digits. Every helper is a pure function, so each
 * assertion feeds in a literal and compares the result.
 */
package com.elnotro.syriatelpay.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Phones and carriers by prefix; number parsing, display formats and money scales; number words. */
class PhoneAndNumbersTest {
    @Test fun phoneNormalizationAndValidation() {
        // International +963, 00963 and 963 forms, Arabic-Indic digits, a missing leading zero and
        // dashes all normalize to 0933123456, and the input is passed as the message so a failure
        // names it.
        listOf("+963 933 123 456", "00963933123456", "963933123456", "٠٩٣٣١٢٣٤٥٦", "933123456", "0933-123-456")
            .forEach { assertEquals(it, "0933123456", normalizeSyrianPhone(it)) }
        assertTrue(isValidSyrianPhone("0933123456"))
        // Nine digits, eleven digits, a number not starting with 09, and the empty string are all
        // rejected.
        listOf("093312345", "09331234567", "0133123456", "").forEach { assertFalse(it, isValidSyrianPhone(it)) }
        // Input is normalized, then cut to ten digits, so the extra trailing 7 is dropped.
        assertEquals("0933123456", capPhoneInput("+963 933 123 4567"))
    }

    @Test fun carrierByPrefix() {
        assertEquals(Carrier.SYRIATEL, carrierForPhone("+963 993 123 456"))
        assertEquals(Carrier.MTN, carrierForPhone("0944123456"))
        assertNull(carrierForPhone("0913123456"))      // valid form, unknown prefix
        assertNull(carrierForPhone("094412345"))       // too short
        // carrierForPrefix works on partial input after normalization, and "09" is too short to
        // decide.
        assertEquals(Carrier.MTN, carrierForPrefix("00963 95"))
        assertNull(carrierForPrefix("09"))
        // 0913 counts as an unknown prefix and 0983 does not.
        assertTrue(isUnknownPrefix("0913"))
        assertFalse(isUnknownPrefix("0983"))
    }

    @Test fun parseNumAndFormats() {
        assertEquals(1234.0, parseNum("١٢٣٤"), 0.0)
        // Surrounding spaces and the trailing currency text are ignored. Unreadable text and null
        // give 0.
        assertEquals(12.5, parseNum(" 12.5 ل.س"), 0.0)
        assertEquals(-7.0, parseNum("-7"), 0.0)
        assertEquals(0.0, parseNum("abc"), 0.0)
        assertEquals(0.0, parseNum(null), 0.0)
        // Values are rounded to two decimals with comma grouping, whole results drop the decimals,
        // and 0.004 rounds to "0".
        assertEquals("1,234,567.89", fmt(1234567.891))
        assertEquals("1,500", fmt(1500.0))
        assertEquals("-2.5", fmt(-2.5))
        assertEquals("0", fmt(0.004))
        // Millions and thousands are shown with one decimal and a word (12,345 becomes 12.3),
        // while 9,999 is printed in full.
        assertEquals("1.5 مليون", fmtCompact(1_500_000.0))
        assertEquals("12.3 ألف", fmtCompact(12_345.0))
        assertEquals("9,999", fmtCompact(9_999.0))
    }

    @Test fun moneyScales() {
        // Amounts are stored in the old scale. NEW divides by 100, so 50,000 shows as 500, and
        // BOTH shows the two forms.
        assertEquals("50,000", fmtMoneyOld(50_000.0, CurrencyScale.OLD))
        assertEquals("500 ل.س جديدة", fmtMoneyOld(50_000.0, CurrencyScale.NEW, withLabel = true))
        assertEquals("50,000 قديمة / 500 جديدة", fmtMoneyOld(50_000.0, CurrencyScale.BOTH))
        // Balances keep two decimals on the new scale: 2,557 becomes 25.57.
        assertEquals("2,557 قديمة / 25.57 جديدة", fmtBalanceOld(2_557.0, CurrencyScale.BOTH))
        assertEquals("25.57", fmtBalanceOld(2_557.0, CurrencyScale.NEW))
        // moneyToOld multiplies a new-scale amount by 100 and moneyFromOld divides it back.
        assertEquals(500.0, moneyToOld(5.0, CurrencyScale.NEW), 0.0)
        assertEquals(5.0, moneyFromOld(500.0, CurrencyScale.NEW), 0.0)
    }

    @Test fun arabicNumberWords() {
        // Only the number words are replaced; 2000 + 500 gives 2500 and the rest of the sentence
        // is kept.
        assertEquals("حول 2500 لابو محمد", convertArabicNumberWords("حول الفين وخمسميه لابو محمد"))
        // Three thousands plus two hundred: 3 × 1000 + 200 = 3200.
        assertEquals("3200", convertArabicNumberWords("تلات الاف و ميتين"))
        // Words and digits can mix: 1000 + 500.
        assertEquals("1500 رصيد", convertArabicNumberWords("الف و 500 رصيد"))
        assertEquals("15", convertArabicNumberWords("خمسه عشر"))
        // The multiplier applies to the whole preceding sum: (100 + 50) × 1000 = 150000.
        assertEquals("150000", convertArabicNumberWords("ميه وخمسين الف"))
        // Digits already present are only converted to Western digits, keeping the leading zero
        // and the decimal, and two numbers joined by the conjunction are not added together.
        assertEquals("رقم 0933 و 12.5", convertArabicNumberWords("رقم ٠٩٣٣ و 12.5"))
    }
}
