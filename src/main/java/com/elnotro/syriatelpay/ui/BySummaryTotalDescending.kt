/*
 * Orders triples by the total of their middle Summary, largest first, ignoring the first and third
 * elements.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.core.Summary
import kotlin.comparisons.compareValues
import kotlin.Triple

class BySummaryTotalDescending : Comparator<Triple<*, Summary, *>> {
    override fun compare(left: Triple<*, Summary, *>, right: Triple<*, Summary, *>): Int = compareValues(right.second.total, left.second.total)

}
