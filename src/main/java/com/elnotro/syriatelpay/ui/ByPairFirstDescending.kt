/*
 * Orders map entries by the Int first element of each value's pair, largest first; ties compare as
 * equal.
 */
package com.elnotro.syriatelpay.ui

import kotlin.Pair
import kotlin.comparisons.compareValues

class ByPairFirstDescending : Comparator<Map.Entry<*, Pair<Int, *>>> {
    override fun compare(left: Map.Entry<*, Pair<Int, *>>, right: Map.Entry<*, Pair<Int, *>>): Int = compareValues(right.value.first, left.value.first)

}
