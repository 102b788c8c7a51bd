/*
 * Sorts payments newest first: the arguments to compareValues are swapped, so a larger ts comes
 * earlier.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.PaymentEntity

/** Payments newest-first by timestamp. */
internal class PaymentTsDescending : Comparator<PaymentEntity> {
    override fun compare(
        a: PaymentEntity,
        b: PaymentEntity,
    ): Int = compareValues(b.ts, a.ts)
}
