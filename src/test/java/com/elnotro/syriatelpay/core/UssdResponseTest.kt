/*
 * Checks how carrier reply texts are classified by parseUssdResponse and parseBalanceResponse, and
 * how extractBalance and extractRemainingBalance read the balance number. One success reply serves
 * both tests.
 */
package com.elnotro.syriatelpay.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Carrier replies: status words and the balance number. */
class UssdResponseTest {
    /**
     * A success reply that carries both the success wording and a remaining balance.
     */
    private val success = "تم تحويل 500 وحدة إلى الرقم 0933123456 بنجاح. رصيدك الحالي 12,345 ل.س"

    @Test fun statusFromReply() {
        assertEquals(UssdStatus.SUCCESS, parseUssdResponse(success))
        // Each failure text is checked on its own and passed as the message.
        listOf(
            "عذراً، الرمز السري غير صحيح", "رصيدك غير كاف لإتمام العملية",
            "لم تتم العملية بنجاح", "Request failed", "حدث خطأ، حاول لاحقاً",
        ).forEach { assertEquals(it, UssdStatus.FAILED, parseUssdResponse(it)) }
        // A neutral greeting and a blank reply are both UNKNOWN.
        assertEquals(UssdStatus.UNKNOWN, parseUssdResponse("مرحبا بك"))
        assertEquals(UssdStatus.UNKNOWN, parseUssdResponse(" "))
    }

    @Test fun balanceNumber() {
        assertEquals(12345.0, extractBalance(success)!!, 0.0)
        assertEquals(12345.0, extractRemainingBalance(success)!!, 0.0)
        // Arabic-Indic digits with the Arabic thousands separator read the same as 12,345.
        assertEquals(12345.0, extractBalance("رصيدك الحالي ١٢٬٣٤٥ ل.س")!!, 0.0)
        // A decimal reading is taken as new-scale money and scaled to old: 25.57 × 100 = 2557.
        assertEquals(2557.0, extractBalance("رصيدك الحالي 25.57")!!, 0.0)      // new-scale decimal
        assertEquals(4007.0, extractBalance("Your balance is 4007")!!, 0.0)
        // extractBalance accepts a number placed before the currency even without a balance
        // phrase, but extractRemainingBalance needs that phrase and returns null.
        assertEquals(8000.0, extractBalance("لديك 8,000 ل.س")!!, 0.0)          // number before the currency
        assertNull(extractRemainingBalance("لديك 8,000 ل.س"))
        assertNull(extractBalance("تم الشحن"))
        // A reply that holds a balance counts as SUCCESS, and an error word makes it FAILED.
        assertEquals(UssdStatus.SUCCESS, parseBalanceResponse("رصيدك 3,000"))
        assertEquals(UssdStatus.FAILED, parseBalanceResponse("خطأ في الطلب"))
    }
}
