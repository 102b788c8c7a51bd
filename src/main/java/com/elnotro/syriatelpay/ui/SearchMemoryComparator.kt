/*
 * Orders pairs by their Int second value, highest first, ignoring the first value.
 */
package com.elnotro.syriatelpay.ui

import kotlin.comparisons.compareValues

internal class SearchMemoryComparator<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>) = compareValues(b.second, a.second)
}
