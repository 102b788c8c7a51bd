/*
 * Orders pairs by their Int second value, largest first: (a, 5) sorts before (b, 2), and equal
 * values compare as 0.
 */
package com.elnotro.syriatelpay.ui

import kotlin.Pair

internal class BySecondDescending<T> : Comparator<Pair<T, Int>> {
    override fun compare(
        o1: Pair<T, Int>,
        o2: Pair<T, Int>
    ): Int = compareValues(o2.second, o1.second)
}
