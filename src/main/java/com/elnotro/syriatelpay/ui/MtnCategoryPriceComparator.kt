/*
 * Orders MTN category values by ascending price for use with sorting calls.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.MtnCategoryValues

/**
 * لترتيب تصاعدي للفئات حسب السعر.
 */
class MtnCategoryPriceComparator : Comparator<MtnCategoryValues> {
    override fun compare(a: MtnCategoryValues, b: MtnCategoryValues): Int {
        return compareValues(a.price, b.price)
    }

}
