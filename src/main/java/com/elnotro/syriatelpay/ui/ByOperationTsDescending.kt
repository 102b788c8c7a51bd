/*
 * Sorts operations newest first; a missing timestamp counts as 0, placing undated ones after
 * positive timestamps.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.OperationEntity
import kotlin.comparisons.compareValues

class ByOperationTsDescending : Comparator<OperationEntity> {
    override fun compare(left: OperationEntity, right: OperationEntity): Int = compareValues(right.ts ?: 0L, left.ts ?: 0L)

}
