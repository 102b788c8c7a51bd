/*
 * Orders CategoryEntity values by their units field, smallest first, using compareValues.
 */
package com.elnotro.syriatelpay.ui

import com.elnotro.syriatelpay.data.CategoryEntity
import kotlin.comparisons.compareValues

internal
class PayScreenUnitsComparator : Comparator<CategoryEntity> {
	override fun compare(a: CategoryEntity, b: CategoryEntity): Int = compareValues(a.units , b.units)
}
